package com.welnetra.emulator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import java.lang.reflect.Field;

import nes.emulator.NES;
import nes.emulator.NESTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmuViewTest {

    // frame scale, smoothing, view width, view height, expected destination rectangle
    private static final Object[][] CASES = {
            { "-1.0", true, 1080, 1920, new Rect(0, 107, 256, 347) },
            { "-1.0", true, 1920, 1080, new Rect(85, 0, 341, 240) },
            { "-2.0", true, 1080, 1920, new Rect(0, 0, 256, 455) },
            { "-2.0", true, 1920, 1080, new Rect(0, 0, 426, 240) },
            { "2.0", true, 1080, 1920, new Rect(142, 360, 398, 600) },
            { "2.0", true, 1920, 1080, new Rect(352, 150, 608, 390) },
            { "-1.0", false, 1080, 1920, new Rect(0, 454, 1080, 1466) },
            { "-1.0", false, 1920, 1080, new Rect(384, 0, 1536, 1080) },
            { "-2.0", false, 1080, 1920, new Rect(0, 0, 1080, 1920) },
            { "2.0", false, 1080, 1920, new Rect(284, 720, 796, 1200) },
            { "2.0", false, 1920, 1080, new Rect(704, 300, 1216, 780) },
    };

    @Test
    public void sizeChangeRecomputesPictureRectangle() throws Exception {
        NES activity = NESTest.launch(null).get();
        EmuView view = NESTest.emuView(activity);
        Field dst = EmuView.class.getDeclaredField("mRectDst");
        dst.setAccessible(true);

        for (Object[] c : CASES) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(EmuView.PREF_FRAME_SCALE, (String) c[0])
                    .putBoolean(EmuView.PREF_SMOOTHING, (Boolean) c[1]).commit();
            view.init(activity, 0);
            view.layout(0, 0, (Integer) c[2], (Integer) c[3]);
            // The size differs from the cached one: drawFrame sends message 2 and NES recomputes.
            view.drawFrame();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0] + " " + c[1] + " " + c[2] + "x" + c[3], c[4], dst.get(view));
        }
    }
}
