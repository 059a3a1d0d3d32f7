/*
 * Runs the storage permission flow for the emulator and keeps its state in static fields. A
 * request can store a JavaScript callback name, then asks for the write and read external storage
 * permissions if they are missing. When the permissions are granted, the download manager is
 * initialised and the stored callback is called on NES.instance. onPermissionResult handles the
 * system's answer for this request code: it completes the grant, ignores the first denial without
 * a rationale, opens the app settings, or shows a dialog that asks again.
 */
package nes.emulator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.emu.download.DownloadMgr;

public class PermisionUtil {
    /**
     * Request code passed to requestPermissions; onPermissionResult only acts on this value.
     */
    public static final int PERMISSION_STORAGE_RESPONSE = 1639831;
    /**
     * Kept across requests, because an empty argument leaves the earlier value in place, so the
     * re-request from the dialog still calls the same callback.
     */
    public static String callbackJS = "";
    /**
     * Set to true just before the settings screen opens, and cleared when any storage result
     * arrives.
     */
    public static boolean isWaitingStoragePermission = false;
    /**
     * Starts at 1, so the first denial without a rationale only drops it to 0 and returns, and the
     * second such denial opens the app settings.
     */
    public static int nTimeRequest = 1;

    public static void requestPermissionStorage() {
        requestPermissionStorage("");
    }

    public static void requestPermissionStorage(String jsCallback) {
        NES.Log("--Do Request Permission--");
        // An empty string means "no new callback", which keeps the value stored earlier.
        if (!jsCallback.equals("")) {
            callbackJS = jsCallback;
        }
        // Returns true at once if the permissions are already held or the device is below
        // Lollipop; otherwise the system prompt is shown and success arrives later through
        // onPermissionResult.
        if (PermisionUtil.checkRequestPermission(PERMISSION_STORAGE_RESPONSE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            onPermissionSuccess();
        }
    }

    public static void onPermissionSuccess() {
        NES.Log("Storage Granted !!!");
        DownloadMgr.instance().init();
        NES.instance.callJS(callbackJS);
    }

    public static void openAppSetting() {
        isWaitingStoragePermission = true;
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", NES.instance.getPackageName(), null));
            NES.instance.startActivity(intent);
        } catch (Exception e) {
            NES.makeToast("App Settings Error ! Please try again.");
        }
    }

    public static void dialogStorage() {
        NES.instance.runOnUiThread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void run() {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(NES.instance, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(NES.instance);
                }
                builder.setTitle("NES Emulator")
                        .setMessage("NES Emulator need storage permission to load and save rom files.\nPlease enable in App Settings !")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Passes an empty callback, so callbackJS from the first request
                                // is kept.
                                requestPermissionStorage();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    public static boolean checkPermission(String permission) {
        // Devices below Lollipop are always treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        if (ContextCompat.checkSelfPermission(NES.instance, permission) != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

    public static boolean checkPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        for (String permission : permissions) {
            if (!checkPermission(permission))
                return false;
        }
        return true;
    }

    public static boolean checkRequestPermission(int nRequest, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        if (!checkPermissions(permissions)) {
            // The request is asynchronous, so false here means "pending" rather than "refused".
            ActivityCompat.requestPermissions(NES.instance, permissions, nRequest);
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void onPermissionResult(int requestCode, String[] permission, int[] grantResult) {
        switch (requestCode) {
            case PERMISSION_STORAGE_RESPONSE: {
                isWaitingStoragePermission = false;
                if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
                    onPermissionSuccess();
                } else {
                    // With no rationale to show, the user is sent to the app settings after the
                    // tolerated first denial; with a rationale, the explanatory dialog is shown
                    // instead.
                    if (!NES.instance.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The first denial is tolerated; afterwards send the user to the app settings
                        if (nTimeRequest > 0) {
                            nTimeRequest--;
                            return;
                        }
                        openAppSetting();
                    } else {
                        dialogStorage();
                    }

                }
                break;
            }
        }
    }
}
