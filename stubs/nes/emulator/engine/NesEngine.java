/*
 * Stand-in for NesEngine, the app's native NES console core, which is not part of this code and
 * is not rebuilt here. It holds only the static members that EmuEngine calls. It reads iNES
 * files, draws a ROM's CHR tiles in four greys instead of emulating the console, plays a square
 * wave for sound, keeps battery RAM in a .sav file, saves and loads its own states and applies
 * Game Genie codes to the PRG data.
 */
package nes.emulator.engine;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

final class NesEngine
{
	private static final int WIDTH = 256;
	private static final int HEIGHT = 240;
	private static final int RAM_SIZE = 8192;
	private static final int[] GREYS = { 0xFF000000, 0xFF555555, 0xFFAAAAAA, 0xFFFFFFFF };
	private static final String GENIE_LETTERS = "APZLGITYEOXUKSVN";
	private static final String STATE_MAGIC = "NesEngineState";

	private static String sPath = null;
	private static byte[] sPrg, sChr, sRam;
	private static boolean sBattery, sPal;
	private static final int[] sPixels = new int[WIDTH * HEIGHT];
	private static int sFrame = 0;
	private static double sPhase = 0;
	private static boolean sSoundEnabled = false;
	private static int sRate, sBits, sChannels;

	static void initEngine()
	{
		// The stand-in has nothing to set up before a ROM is opened.
	}

	static void uninitEngine()
	{
		closeROM();
	}

	static boolean isROM(String path)
	{
		return path != null && path.toLowerCase().endsWith(".nes");
	}

	static boolean openROM(String path)
	{
		byte[] data;
		try {
			data = Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return false;
		}
		if (data.length < 16 || data[0] != 'N' || data[1] != 'E' || data[2] != 'S' || data[3] != 0x1A)
			return false;
		int prgStart = 16 + ((data[6] & 4) != 0 ? 512 : 0);
		int chrStart = prgStart + (data[4] & 0xFF) * 16384;
		int chrEnd = chrStart + (data[5] & 0xFF) * 8192;
		if (data.length < chrEnd) return false;

		closeROM();
		sPath = path;
		sPrg = Arrays.copyOfRange(data, prgStart, chrStart);
		sChr = Arrays.copyOfRange(data, chrStart, chrEnd);
		sBattery = (data[6] & 2) != 0;
		sPal = (data[9] & 1) != 0;
		sRam = new byte[RAM_SIZE];
		File sav = getSaveFile();
		if (sBattery && sav.isFile()) {
			try {
				byte[] saved = Files.readAllBytes(sav.toPath());
				System.arraycopy(saved, 0, sRam, 0, Math.min(saved.length, RAM_SIZE));
			} catch (IOException e) {
				// Unreadable battery RAM starts as zeros.
			}
		}
		reset();
		Arrays.fill(sPixels, GREYS[0]);
		return true;
	}

	static void closeROM()
	{
		flushSaveRAM();
		sPath = null;
		sPrg = sChr = sRam = null;
		sBattery = sPal = false;
	}

	static boolean isOpened()
	{
		return sPath != null;
	}

	static void reset()
	{
		sFrame = 0;
		sPhase = 0;
	}

	static int getBitmapWidth()
	{
		return WIDTH;
	}

	static int getBitmapHeight()
	{
		return HEIGHT;
	}

	static String getROMPath()
	{
		return sPath;
	}

	static String getROMNameExt()
	{
		return sPath == null ? null : new File(sPath).getName();
	}

	static String getROMName()
	{
		String name = getROMNameExt();
		if (name == null || name.lastIndexOf('.') < 0) return name;
		return name.substring(0, name.lastIndexOf('.'));
	}

	static float getFrameRate()
	{
		return sPal ? 50 : 60;
	}

	static void setSoundSettings(boolean enable, int rate, int bits, int channels)
	{
		sSoundEnabled = enable;
		sRate = rate;
		sBits = bits;
		sChannels = channels;
	}

	static int getSoundBufferLength()
	{
		if (!sSoundEnabled) return -1;
		return (int)(sRate / getFrameRate() * sBits / 8 * sChannels);
	}

	static void setGraphicSettings(boolean smoothFiltering)
	{
		// The stand-in's picture is drawn unfiltered, so the setting has nothing to change.
	}

	static boolean doFrame(boolean render, int inputs)
	{
		if (sPath == null) return false;
		sFrame++;
		if (!render) return true;

		// The CHR tiles, 32 a row, scrolled left one pixel a frame.
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int sx = (x + sFrame) % WIDTH;
				int tile = (y / 8) * 32 + sx / 8;
				int color = 0;
				if ((tile + 1) * 16 <= sChr.length) {
					int bit = 7 - sx % 8;
					color = ((sChr[tile * 16 + y % 8] >> bit) & 1) | (((sChr[tile * 16 + 8 + y % 8] >> bit) & 1) << 1);
				}
				sPixels[y * WIDTH + x] = GREYS[color];
			}
		}
		return true;
	}

	static boolean doFrameWithSound(boolean render, int inputs, byte[] sound, int size)
	{
		if (!doFrame(render, inputs)) return false;
		if (sRate <= 0) return true;

		// A square wave, an octave higher while any button is held.
		double step = (inputs != 0 ? 880.0 : 440.0) / sRate;
		for (int i = 0; i + 1 < size; i += 2) {
			short sample = (short)(sPhase < 0.5 ? 8000 : -8000);
			sound[i] = (byte)sample;
			sound[i + 1] = (byte)(sample >> 8);
			if ((i / 2) % sChannels == sChannels - 1) sPhase = (sPhase + step) % 1.0;
		}
		return true;
	}

	static boolean drawBitmap(Bitmap bitmap)
	{
		if (sPath == null || bitmap.getWidth() != WIDTH || bitmap.getHeight() != HEIGHT) return false;
		bitmap.setPixels(sPixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
		return true;
	}

	static boolean saveState(String statePath)
	{
		if (sPath == null) return false;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(statePath))) {
			out.writeUTF(STATE_MAGIC);
			out.writeUTF(getROMName());
			out.writeInt(sFrame);
			out.writeDouble(sPhase);
			out.write(sRam);
			for (int pixel : sPixels) out.writeInt(pixel);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads a state file into ram and pixels; returns its frame and phase, or null when the file
	 * can't be read as a state.
	 */
	private static Object[] readState(String statePath, byte[] ram, int[] pixels)
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(statePath))) {
			if (!STATE_MAGIC.equals(in.readUTF())) return null;
			Object[] state = { in.readUTF(), in.readInt(), in.readDouble() };
			in.readFully(ram);
			for (int i = 0; i < pixels.length; i++) pixels[i] = in.readInt();
			return state;
		} catch (IOException e) {
			return null;
		}
	}

	static boolean loadState(String statePath)
	{
		if (sPath == null) return false;
		byte[] ram = new byte[RAM_SIZE];
		int[] pixels = new int[WIDTH * HEIGHT];
		Object[] state = readState(statePath, ram, pixels);
		if (state == null || !state[0].equals(getROMName())) return false;
		sFrame = (Integer)state[1];
		sPhase = (Double)state[2];
		sRam = ram;
		System.arraycopy(pixels, 0, sPixels, 0, pixels.length);
		return true;
	}

	static boolean getStateBitmap(String statePath, Bitmap bitmap)
	{
		int[] pixels = new int[WIDTH * HEIGHT];
		if (readState(statePath, new byte[RAM_SIZE], pixels) == null) return false;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] scaled = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				scaled[y * w + x] = pixels[(y * HEIGHT / h) * WIDTH + x * WIDTH / w];
		bitmap.setPixels(scaled, 0, w, 0, 0, w, h);
		return true;
	}

	private static File getSaveFile()
	{
		String name = getROMName();
		return new File(new File(sPath).getParentFile(), name + ".sav");
	}

	static void flushSaveRAM()
	{
		if (sPath == null || !sBattery) return;
		try (FileOutputStream out = new FileOutputStream(getSaveFile())) {
			out.write(sRam);
		} catch (IOException e) {
			// Battery RAM that can't be written stays in memory until the next flush.
		}
	}

	static boolean loadGenie(String genie)
	{
		if (sPath == null || genie == null || (genie.length() != 6 && genie.length() != 8)) return false;
		int[] n = new int[8];
		for (int i = 0; i < genie.length(); i++) {
			n[i] = GENIE_LETTERS.indexOf(Character.toUpperCase(genie.charAt(i)));
			if (n[i] < 0) return false;
		}
		int address = 0x8000 + (((n[3] & 7) << 12) | ((n[5] & 7) << 8) | ((n[4] & 8) << 8)
				| ((n[2] & 7) << 4) | ((n[1] & 8) << 4) | (n[4] & 7) | (n[3] & 8));
		int value = ((n[1] & 7) << 4) | ((n[0] & 8) << 4) | (n[0] & 7);
		int compare = -1;
		if (genie.length() == 6) {
			value |= n[5] & 8;
		} else {
			value |= n[7] & 8;
			compare = ((n[7] & 7) << 4) | ((n[6] & 8) << 4) | (n[6] & 7) | (n[5] & 8);
		}
		if (sPrg.length > 0) {
			int index = (address - 0x8000) % sPrg.length;
			if (compare < 0 || (sPrg[index] & 0xFF) == compare) sPrg[index] = (byte)value;
		}
		return true;
	}
}
