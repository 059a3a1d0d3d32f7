package nes.emulator;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welnetra.emulator.EmuAudio;
import com.welnetra.emulator.EmuView;
import com.welnetra.emulator.FrameSkipHelper;

import nes.emulator.engine.EmuEngine;

/**
 * The app's activity. Opens the ROM given as the Intent's data and runs it on a thread while
 * resumed; the app's UI scripts run in its WebView.
 */
public class NES extends Activity {
    private static final String TAG = "NES";

    public static NES instance = null;

    private EmuView mView = null;
    private EmuAudio mAudio = null;
    private FrameSkipHelper mFrameSkip = null;
    private WebView mWebView = null;
    private Thread mThread = null;
    private volatile boolean mRunning = false;

    // EmuView.drawFrame sends message 2 when the view's size changed.
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) mView.updateRect();
        }
    };

    public static void Log(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void makeToast(final String msg) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void callJS(final String js) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);

        FrameLayout frame = new FrameLayout(this);
        setContentView(frame);
        mView = new EmuView(this, frame, mHandler);

        EmuEngine.initEngine();
        mAudio = new EmuAudio(this, false);
        mFrameSkip = new FrameSkipHelper();

        PermisionUtil.requestPermissionStorage();

        Uri rom = getIntent().getData();
        if (rom != null && !EmuEngine.openROM(rom.getPath())) {
            makeToast("Can't open ROM: " + rom.getPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermisionUtil.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the app settings that PermisionUtil.openAppSetting opened.
        if (PermisionUtil.isWaitingStoragePermission) {
            PermisionUtil.isWaitingStoragePermission = false;
            PermisionUtil.requestPermissionStorage();
        }
        if (!EmuEngine.isOpened()) return;

        mView.init(this, 0);
        mAudio.init(this);
        mFrameSkip.init(-1, mAudio);
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) runFrame();
            }
        });
        mThread.start();
    }

    private void runFrame() {
        mFrameSkip.notifyStartFrame();
        boolean draw = mFrameSkip.shouldDrawFrame();
        boolean sound = mFrameSkip.shouldWriteAudio();
        EmuEngine.doFrame(mView.getKeyState(),
                draw ? mView.getBitmap() : null,
                sound ? mAudio.getBuffer() : null,
                sound ? mAudio.getBufferLen() : 0);
        if (sound) mAudio.write();
        if (draw) mView.drawFrame();
        mFrameSkip.notifyEndFrame();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mThread != null) {
            mRunning = false;
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
            mAudio.uninit();
            mView.uninit();
        }
        EmuEngine.flushSaveRAM();
    }

    @Override
    protected void onDestroy() {
        EmuEngine.closeROM();
        EmuEngine.uninitEngine();
        super.onDestroy();
    }
}
