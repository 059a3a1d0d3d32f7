package com.welnetra.emulator;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameSkipHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameSkipHelper helper = new FrameSkipHelper();

    /** Runs frames that each take workMillis, and returns which were drawn as a string of 1 and 0. */
    private String run(int frames, long workMillis) {
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < frames; i++) {
            helper.notifyStartFrame();
            drawn.append(helper.shouldDrawFrame() ? '1' : '0');
            if (workMillis > 0) helper.sleep(workMillis);
            helper.notifyEndFrame();
        }
        return drawn.toString();
    }

    private EmuAudio audio(boolean enabled) {
        EmuAudio audio = new EmuAudio(context, false);
        audio.setEnable(enabled ? 1 : 0);
        return audio;
    }

    @Test
    public void fixedSkipAndFastForward() {
        helper.init(2, audio(false));
        assertEquals("100100", run(6, 0));

        helper.init(0, audio(false));
        helper.setFastForward(true);
        assertEquals("0101", run(4, 0));
    }

    @Test
    public void adaptiveSkipFollowsEmulationSpeed() throws Exception {
        Field current = FrameSkipHelper.class.getDeclaredField("mCurrentFrameSkip");
        current.setAccessible(true);
        helper.init(-1, audio(true));

        run(12, 60);
        assertEquals(3, current.get(helper));
        run(16, 0);
        assertEquals(0, current.get(helper));
    }
}
