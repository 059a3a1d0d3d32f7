package nes.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.welnetra.emulator.EmuView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import nes.emulator.engine.EmuEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NESTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static ActivityController<NES> launch(File rom) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NES.class);
        if (rom != null) intent.setData(Uri.fromFile(rom));
        return Robolectric.buildActivity(NES.class, intent).setup();
    }

    public static EmuView emuView(NES activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (EmuView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void playsRomAndRefusesOtherFiles() throws Exception {
        AtomicInteger soundBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) if (b != 0) soundBytes.incrementAndGet();
        });
        ActivityController<NES> controller = launch(Roms.write(tmp.getRoot(), "game.nes", 0, 0, 0));
        EmuView view = emuView(controller.get());
        // Tile 0 is white: 8x8 pixels, wherever the scroll has put them.
        int white = 0;
        for (int i = 0; i < 200 && (soundBytes.get() == 0 || white != 64); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            white = Roms.count(view.getBitmap(), 0xFFFFFFFF);
        }
        assertEquals(64, white);
        assertTrue(soundBytes.get() > 0);

        controller.pause();
        assertNull(view.getBitmap());
        controller.stop().destroy();
        assertFalse(EmuEngine.isOpened());

        File text = tmp.newFile("notes.txt");
        NES other = launch(text).get();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(EmuEngine.isOpened());
        assertNull(emuView(other).getBitmap());
    }
}
