package nes.emulator.engine;

import android.graphics.Bitmap;

/**
 * Thin static facade. Every call forwards to NesEngine, which holds all emulator state.
 */
public final class EmuEngine
{
	public static final int EMU_BITMAP_FORMAT_RGB565	= 0;
	public static final int EMU_BITMAP_FORMAT_RGBA8888	= 1;
	
	/**
	 * Button bit flags, combined with OR into the inputs of doFrame. For example, A plus START
	 * gives 0x01 | 0x08 = 0x09.
	 */
	public static final int EMU_BUTTON_PRESS_A			= 0x01;
	public static final int EMU_BUTTON_PRESS_B			= 0x02;
	public static final int EMU_BUTTON_PRESS_SELECT		= 0x04;
	public static final int EMU_BUTTON_PRESS_START		= 0x08;
	public static final int EMU_BUTTON_PRESS_UP			= 0x10;
	public static final int EMU_BUTTON_PRESS_DOWN		= 0x20;
	public static final int EMU_BUTTON_PRESS_LEFT		= 0x40;
	public static final int EMU_BUTTON_PRESS_RIGHT		= 0x80;
	
	/**
	 * Initialize engine.
	 */
	public static void initEngine()
	{
		NesEngine.initEngine();
	}

	/**
	 * Open NES rom.
	 * @param romPath
	 */
	public static boolean openROM(String romPath)
	{
		return NesEngine.openROM(romPath);
	}

	/**
	 * Close NES rom.
	 */
	public static void closeROM()
	{
		NesEngine.closeROM();
	}

	/**
	 * Check whether a rom is opened.
	 */
	public static boolean isOpened()
	{
		return NesEngine.isOpened();
	}
	
	/**
	 * Uninitialize engine.
	 */
	public static void uninitEngine()
	{
		NesEngine.uninitEngine();
	}
	
	/**
	 * Reset NES.
	 */
	public static void reset()
	{
		NesEngine.reset();
	}
	
	/**
	 * Get current bitmap width.
	 */
	public static int getBitmapWidth()
	{
		return NesEngine.getBitmapWidth();
	}
	
	/**
	 * Get current bitmap height.
	 */
	public static int getBitmapHeight()
	{
		return NesEngine.getBitmapHeight();
	}

	/**
	 * Save state.
	 * @param statePath
	 */
	public static boolean saveState(String statePath)
	{
		return NesEngine.saveState(statePath);
	}

	/**
	 * Load state.
	 * @param statePath
	 */
	public static boolean loadState(String statePath)
	{
		return NesEngine.loadState(statePath);
	}

	/**
	 * Get bitmap from state file.
	 * @param statePath
	 * @param bitmap
	 */
	public static boolean getStateBitmap(String statePath, Bitmap bitmap)
	{
		return NesEngine.getStateBitmap(statePath, bitmap);
	}

	/**
	 * Set graphic settings.
	 * @param smoothFiltering
	 */
	public static void setGraphicSettings(boolean smoothFiltering)
	{
		NesEngine.setGraphicSettings(smoothFiltering);
	}

	/**
	 * Get ROM name.
	 */
	public static String getROMName()
	{
		return NesEngine.getROMName();
	}
	
	/**
	 * Get ROM path.
	 */
	public static String getROMPath()
	{
		return NesEngine.getROMPath();
	}
	
	/**
	 * Get ROM name with extension.
	 */
	public static String getROMNameExt()
	{
		return NesEngine.getROMNameExt();
	}
	
	/**
	 * Checks whether a path is a ROM path.
	 */
	public static boolean isROM(String path)
	{
		return NesEngine.isROM(path);
	}
	
	/**
	 * Get current rom frame rate.
	 */
	public static float getFrameRate()
	{
		return NesEngine.getFrameRate();
	}
	
	/**
	 * Set sound settings.
	 */
	public static void setSoundSettings(boolean bEnableSound, int nSamplingRate, int nBitsPerSample, boolean bIsStereo)
	{
		// The last argument is the channel count.
		NesEngine.setSoundSettings(bEnableSound, nSamplingRate, nBitsPerSample, bIsStereo ? 2 : 1);
	}

	/**
	 * Get sound buffer length.
	 */
	public static int getSoundBufferLength()
	{
		return NesEngine.getSoundBufferLength();
	}

	/**
	 * Renders current frame if any. Reads input states and do process for current frame.
	 * If bitmap is null, no bitmap will be generated.
	 * If sound is null or soundSize is 0, the frame is processed without sound.
	 * @param inputs
	 * @param bitmap
	 * @param sound
	 * @param soundSize
	 */
	public static boolean doFrame(int inputs, Bitmap bitmap, byte[] sound, int soundSize)
	{
		boolean b;

		// A null buffer or a size of 0 takes the silent path, so the size check is needed even for
		// a non-null buffer.
		if (sound == null || soundSize == 0)
		{
			// Whether a bitmap was passed tells the engine whether to produce a picture for this
			// frame.
			b = NesEngine.doFrame(bitmap != null, inputs);
		}
		else
		{
			b = NesEngine.doFrameWithSound(bitmap != null, inputs, sound, soundSize);
		}

		// Drawing happens only after a successful frame. When a bitmap is given, the result of
		// drawing becomes the return value.
		if (!b)
		{
			return false;
		}

		if (bitmap != null)
		{
			return NesEngine.drawBitmap(bitmap);
		}

		return b;
	}

	/**
	 * Get sound last written size.
	 */
	public static int getSoundLastWrittenSize() {
		// Returns the same value as getSoundBufferLength.
		return NesEngine.getSoundBufferLength();
	}

	public static void flushSaveRAM()
	{
		NesEngine.flushSaveRAM();
	}

	public static boolean loadGenie(String genie)
	{
		return NesEngine.loadGenie(genie);
	}

}
