package com.welnetra.emulator;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmuPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsFillOnlyMissingKeysAsStrings() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(EmuAudio.PREF_AUDIO_VOLUME, "50").commit();
        new EmuAudio(context, false);
        new EmuView(context, new FrameLayout(context), new Handler(Looper.getMainLooper()));

        assertEquals(50, EmuPreferences.getInt(context, EmuAudio.PREF_AUDIO_VOLUME, 100));
        assertEquals("8", EmuPreferences.getString(context, EmuAudio.PREF_AUDIO_BUFF_COUNT, null));
        assertEquals("-1.0", EmuPreferences.getString(context, EmuView.PREF_FRAME_SCALE, null));
        assertEquals(EmuView.FRAME_SCALE_AUTO, EmuPreferences.getFloat(context, EmuView.PREF_FRAME_SCALE, 0f), 0f);
    }
}
