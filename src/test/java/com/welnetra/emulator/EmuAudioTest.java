package com.welnetra.emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.AudioTrack;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nes.emulator.Roms;
import nes.emulator.engine.EmuEngine;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class EmuAudioTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        EmuEngine.closeROM();
    }

    private static AudioTrack track(EmuAudio audio) throws Exception {
        Field field = EmuAudio.class.getDeclaredField("mAudioTrack");
        field.setAccessible(true);
        return (AudioTrack) field.get(audio);
    }

    @Test
    public void streamsEngineSoundToTrack() throws Exception {
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        EmuEngine.openROM(Roms.write(tmp.getRoot(), "game.nes", 0, 0, 0).getPath());
        EmuAudio audio = new EmuAudio(context, false);
        audio.init(context);
        assertEquals(1470, audio.getBufferLen());
        assertEquals(11760, audio.getTrackBufferSize());

        EmuEngine.doFrame(0, null, audio.getBuffer(), audio.getBufferLen());
        audio.write();
        assertEquals(1, written.size());
        assertArrayEquals(audio.getBuffer(), written.get(0));
        AudioTrack track = track(audio);
        assertEquals(735 - track.getPlaybackHeadPosition(), audio.getBufferingSamples());

        audio.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        audio.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        audio.uninit();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertNull(audio.getBuffer());
    }

    @Test
    public void disabledSoundMakesNoTrack() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(EmuAudio.PREF_AUDIO_ENABLE, false).commit();
        EmuAudio audio = new EmuAudio(context, false);
        audio.init(context);
        assertNull(audio.getBuffer());
        assertNull(track(audio));
        assertEquals(-1, EmuEngine.getSoundBufferLength());
    }
}
