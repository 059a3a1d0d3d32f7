package nes.emulator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the small iNES files the tests open: no PRG unless asked, one 8 KB CHR bank whose tile 0
 * is solid colour 3 (white), every other tile black.
 */
public final class Roms {
    public static File write(File dir, String name, int prgBanks, int flags6, int flags9) throws IOException {
        byte[] rom = new byte[16 + prgBanks * 16384 + 8192];
        rom[0] = 'N'; rom[1] = 'E'; rom[2] = 'S'; rom[3] = 0x1A;
        rom[4] = (byte) prgBanks;
        rom[5] = 1;
        rom[6] = (byte) flags6;
        rom[9] = (byte) flags9;
        int chr = 16 + prgBanks * 16384;
        for (int i = 0; i < 16; i++) rom[chr + i] = (byte) 0xFF;
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(rom);
        }
        return file;
    }

    /** The bitmap's pixels, row by row. */
    public static int[] pixels(android.graphics.Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** Pixels of the given colour in the bitmap. */
    public static int count(android.graphics.Bitmap bitmap, int color) {
        int n = 0;
        for (int p : pixels(bitmap)) if (p == color) n++;
        return n;
    }
}
