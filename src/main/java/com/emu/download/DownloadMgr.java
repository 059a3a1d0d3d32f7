package com.emu.download;

import android.os.Environment;

import java.io.File;

/**
 * Owns the folder on external storage where ROMs are loaded from and saved to.
 */
public class DownloadMgr {
    private static DownloadMgr sInstance = null;

    public static synchronized DownloadMgr instance() {
        if (sInstance == null) sInstance = new DownloadMgr();
        return sInstance;
    }

    /**
     * Makes the ROM folder when it is missing. Called once storage access is granted.
     */
    public void init() {
        File dir = new File(Environment.getExternalStorageDirectory(), "NES");
        if (!dir.exists()) dir.mkdirs();
    }
}
