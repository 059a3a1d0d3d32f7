package nes.emulator.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import nes.emulator.Roms;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmuEngineTest {
    private static final int WHITE = 0xFFFFFFFF;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Bitmap bitmap = Bitmap.createBitmap(256, 240, Bitmap.Config.ARGB_8888);

    @After
    public void close() {
        EmuEngine.uninitEngine();
    }

    private File rom(String name, int flags6, int flags9) throws Exception {
        return Roms.write(tmp.getRoot(), name, 1, flags6, flags9);
    }

    @Test
    public void opensInesFilesOnly() throws Exception {
        File game = rom("Game.NES", 0, 0);
        assertTrue(EmuEngine.isROM(game.getPath()));
        assertTrue(EmuEngine.openROM(game.getPath()));
        assertEquals("Game", EmuEngine.getROMName());
        assertEquals("Game.NES", EmuEngine.getROMNameExt());
        assertEquals(game.getPath(), EmuEngine.getROMPath());
        assertEquals(60f, EmuEngine.getFrameRate(), 0f);

        File bad = tmp.newFile("bad.nes");
        Files.write(bad.toPath(), new byte[] { 'N', 'E', 'S', 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        assertFalse(EmuEngine.openROM(bad.getPath()));
        EmuEngine.closeROM();
        assertFalse(EmuEngine.isOpened());
        assertNull(EmuEngine.getROMName());

        assertTrue(EmuEngine.openROM(rom("pal.nes", 0, 1).getPath()));
        assertEquals(50f, EmuEngine.getFrameRate(), 0f);
        EmuEngine.setSoundSettings(true, 44100, 16, false);
        assertEquals(1764, EmuEngine.getSoundBufferLength());
        EmuEngine.setSoundSettings(true, 44100, 16, true);
        assertEquals(3528, EmuEngine.getSoundBufferLength());
    }

    @Test
    public void doFrameBranches() throws Exception {
        byte[] sound = new byte[1470];
        assertFalse(EmuEngine.doFrame(0, bitmap, sound, sound.length));
        EmuEngine.openROM(rom("game.nes", 0, 0).getPath());
        EmuEngine.setSoundSettings(true, 44100, 16, false);

        assertTrue(EmuEngine.doFrame(0, null, sound, 0));
        assertEquals(0, Roms.count(bitmap, WHITE));
        assertArrayEquals(new byte[1470], sound);

        assertTrue(EmuEngine.doFrame(EmuEngine.EMU_BUTTON_PRESS_A, bitmap, sound, sound.length));
        assertEquals(64, Roms.count(bitmap, WHITE));
        assertTrue(sound[1] != 0);
        assertFalse(EmuEngine.doFrame(0, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), null, 0));
    }

    @Test
    public void stateBringsBackItsFrame() throws Exception {
        EmuEngine.openROM(rom("game.nes", 0, 0).getPath());
        EmuEngine.doFrame(0, bitmap, null, 0);
        File state = new File(tmp.getRoot(), "game.st0");
        assertTrue(EmuEngine.saveState(state.getPath()));
        int[] saved = Roms.pixels(bitmap);
        EmuEngine.doFrame(0, bitmap, null, 0);
        int[] next = Roms.pixels(bitmap);

        for (int i = 0; i < 10; i++) EmuEngine.doFrame(0, bitmap, null, 0);
        assertTrue(EmuEngine.loadState(state.getPath()));
        EmuEngine.doFrame(0, bitmap, null, 0);
        assertArrayEquals(next, Roms.pixels(bitmap));

        Bitmap thumb = Bitmap.createBitmap(256, 240, Bitmap.Config.ARGB_8888);
        assertTrue(EmuEngine.getStateBitmap(state.getPath(), thumb));
        assertArrayEquals(saved, Roms.pixels(thumb));

        assertFalse(EmuEngine.loadState(rom("other.nes", 0, 0).getPath()));
        EmuEngine.openROM(rom("other.nes", 0, 0).getPath());
        assertFalse(EmuEngine.loadState(state.getPath()));
    }

    @Test
    public void batteryRamReachesSaveFile() throws Exception {
        File sav = new File(tmp.getRoot(), "zelda.sav");
        byte[] ram = new byte[8192];
        ram[0] = 42;
        Files.write(sav.toPath(), ram);
        EmuEngine.openROM(rom("zelda.nes", 2, 0).getPath());
        sav.delete();
        EmuEngine.flushSaveRAM();
        assertArrayEquals(ram, Files.readAllBytes(sav.toPath()));
    }

    @Test
    public void gameGenieCodes() throws Exception {
        assertFalse(EmuEngine.loadGenie("SXIOPO"));
        EmuEngine.openROM(rom("game.nes", 0, 0).getPath());
        assertTrue(EmuEngine.loadGenie("sxiopo"));
        assertTrue(EmuEngine.loadGenie("AAPZLGIT"));
        assertFalse(EmuEngine.loadGenie("SXIOPQ"));
        assertFalse(EmuEngine.loadGenie("SXIOP"));
    }
}
