package nes.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermisionUtilTest {
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
    private static final int[] DENIED = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };

    @Before
    public void resetFlow() {
        PermisionUtil.callbackJS = "";
        PermisionUtil.isWaitingStoragePermission = false;
        PermisionUtil.nTimeRequest = 1;
    }

    private static String lastScript(NES activity) throws Exception {
        Field field = NES.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) field.get(activity)).getLastEvaluatedJavascript();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /**
     * Answers the pending request the way the platform does, as a user who refuses, and forgets
     * the activities started before.
     */
    private static void refuse(NES activity) {
        shadowOf(activity).clearNextStartedActivities();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", DENIED);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                PermisionUtil.PERMISSION_STORAGE_RESPONSE, Activity.RESULT_OK, data);
    }

    @Test
    public void grantedMakesRomFolderAndRunsCallback() throws Exception {
        NES activity = NESTest.launch(null).get();
        PermisionUtil.requestPermissionStorage("cb()");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "NES").isDirectory());
        assertEquals("cb()", lastScript(activity));
    }

    @Test
    public void secondRefusalOpensSettingsAndReturnAsksAgain() throws Exception {
        ActivityController<NES> controller = Robolectric.buildActivity(NES.class).setup();
        NES activity = controller.get();
        assertEquals(PermisionUtil.PERMISSION_STORAGE_RESPONSE, shadowOf(activity).getLastRequestedPermission().requestCode);
        refuse(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        PermisionUtil.requestPermissionStorage("cb()");
        refuse(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:nes.emulator", settings.getData().toString());

        // The user grants storage in the settings and comes back.
        grant();
        controller.pause().resume();
        assertEquals("cb()", lastScript(activity));
    }

    @Test
    public void rationaleDialogAsksAgainWithFirstCallback() throws Exception {
        NES activity = Robolectric.buildActivity(NES.class).setup().get();
        refuse(activity);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        PermisionUtil.requestPermissionStorage("first()");
        refuse(activity);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        grant();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("first()", lastScript(activity));
    }
}
