package com.welnetra.emulator;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import nes.emulator.engine.EmuEngine;

/**
 * Streams the engine's 16-bit PCM output to an AudioTrack at 44100 Hz, mono or stereo as set at
 * construction. Call init before write, and uninit to release the track.
 */
public class EmuAudio {

    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int    AUDIO_DEF_VOLUME      = 100;
    private static final int    AUDIO_DEF_BUFF_COUNT  = 8;
    private static final boolean AUDIO_DEF_ENABLE     = true;

    public static final String PREF_AUDIO_VOLUME = "pref_audio_volume";
    public static final String PREF_AUDIO_BUFF_COUNT = "pref_audio_count";
    public static final String PREF_AUDIO_ENABLE     = "pref_audio_enable";

    private boolean mEnable = AUDIO_DEF_ENABLE;
    private byte[] mAudioBuf = null;
    private AudioTrack mAudioTrack = null;
    private int mAudioVolume = AUDIO_DEF_VOLUME;
    private int mAudioBufferCount = AUDIO_DEF_BUFF_COUNT;
    private int mTotalWritten = 0;
    /**
     * Milliseconds spent blocked in write since the last getWaitTime call, which clears it.
     */
    private int mWaitTime = 0;
    private int mBufferSize = 0;
    private boolean mStereo = false;

    public EmuAudio(Context context, boolean stereo) {
        setDefaultPreferences(context);
        mStereo = stereo;
    }

    public synchronized void init(Context context) {
        int minBufSize, bitsPerSample, channels;

        mWaitTime = 0;
        mTotalWritten = 0;

        // load preferences;
        loadPreferences(context);

        // return if audio should not be played
        if (!mEnable) {
            // The engine is still told, so it stops producing samples. No track or buffer is made.
            EmuEngine.setSoundSettings(false, 0, 0, false);
            return;
        }

        // setup sound emulation
        EmuEngine.setSoundSettings(
            true, AUDIO_SAMPLE_RATE, 16, mStereo
        );

        // get buffer length
        int bufLen = EmuEngine.getSoundBufferLength();
        // Without an engine buffer length no track is created, so write has nothing to send.
        if (bufLen == -1) return;

        mAudioBuf = new byte[bufLen]; // allocate the buffer

        // get min buffer size
        minBufSize = AudioTrack.getMinBufferSize(
                 AUDIO_SAMPLE_RATE,
                 mStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
                 AudioFormat.ENCODING_PCM_16BIT
        );

        // create an AudioTrack
        channels = mStereo ? 2 : 1;
        bitsPerSample = 16;
        // This is one frame's worth of bytes times the buffer count. In mono at 60 frames per
        // second: 44100 * 1 * 2 / 60 = 1470 bytes, times the default 8 = 11760.
        mBufferSize = mAudioBufferCount * getSoundBufferSizePerFrame(AUDIO_SAMPLE_RATE, channels, bitsPerSample);
        // Never go below the platform minimum for this format, which the track needs in order to
        // stream.
        if (mBufferSize < minBufSize) mBufferSize = minBufSize;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                AUDIO_SAMPLE_RATE,
                mStereo ?
                        AudioFormat.CHANNEL_CONFIGURATION_STEREO :
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                mBufferSize,
                AudioTrack.MODE_STREAM);

        // return if the track is not created
        if (mAudioTrack == null) return;

        // set the volume
        float volumeValue = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * mAudioVolume / 100.0f +
                AudioTrack.getMinVolume();
        // Maps the 0-100 volume linearly onto the track's range. 100 gives the maximum and 50 the
        // midpoint.
        mAudioTrack.setStereoVolume(volumeValue, volumeValue);

        // start the track;
        mAudioTrack.play();

    }

    /**
     * Only 1 enables; any other value disables. The engine is reconfigured, but an existing track
     * is left as it is.
     */
    public void setEnable(int n)
    {
        mEnable = (n==1);
        if (!mEnable) {
            EmuEngine.setSoundSettings(false, 0, 0, false);
            return;
        }
        EmuEngine.setSoundSettings(
                true, AUDIO_SAMPLE_RATE, 16, mStereo
        );
    }

    /**
     * Bytes of PCM per emulated frame, truncated. In stereo, 16-bit at 60 fps: 44100 * 2 * 2 / 60
     * = 2940. bitsPerSample / 8 is integer division, so only whole-byte sample sizes work.
     */
    private int getSoundBufferSizePerFrame(int rate, int channels, int bitsPerSample)
    {
        float  dRate = rate * channels * (bitsPerSample / 8);
        dRate = dRate / EmuEngine.getFrameRate();
        return (int)dRate;
    }

    /**
     * Stops and releases the track. init must run again before audio plays.
     */
    public synchronized void uninit() {

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }

        mAudioBuf = null;
        mWaitTime = 0;
        mTotalWritten = 0;
        mBufferSize = 0;
    }

    public synchronized void reset() {
        // Drops samples already queued so they are not played after the flush.
        if(mAudioTrack != null) mAudioTrack.flush();
    }

    public synchronized void pause() {
        if (mAudioTrack != null) mAudioTrack.pause();
    }

    public synchronized void resume() {
        if (mAudioTrack != null) mAudioTrack.play();
    }

    public boolean isEnabled() {
        return mEnable;
    }

    public byte[] getBuffer() {
        return mAudioBuf;
    }

    public int getBufferLen() {
        return mAudioBuf==null ? 0 : mAudioBuf.length;
    }

    public void loadPreferences(Context context) {
        mEnable            = EmuPreferences.getBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
        mAudioVolume       = EmuPreferences.getInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
        mAudioBufferCount  = EmuPreferences.getInt(context, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
    }

    public void setDefaultPreferences(Context context) {
        EmuPreferences.setDefBoolean(context, PREF_AUDIO_ENABLE,     AUDIO_DEF_ENABLE);
        EmuPreferences.setDefInt(context,     PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
        EmuPreferences.setDefInt(context, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
    }

    /**
     * Sends only the bytes the engine produced this frame, which may be fewer than the buffer
     * holds. Time blocked here is added to the wait total so frame pacing can discount it.
     */
    public synchronized void write() {

        int written;
        long startTime;

        if (mAudioTrack == null || mAudioBuf == null) {
            return;
        }

        startTime = System.currentTimeMillis();
        written = mAudioTrack.write(
                mAudioBuf, 0, EmuEngine.getSoundLastWrittenSize()
        );
        mWaitTime += (int)(System.currentTimeMillis() - startTime);
        mTotalWritten += written;

    }

    public int getBufferingSamples() {
        if (mAudioTrack == null) return 0;

        // Bytes written over 16-bit frames, less the frames played.
        return mTotalWritten / (mStereo ? 4 : 2) - mAudioTrack.getPlaybackHeadPosition();
    }

    public int getTrackBufferSize() {
        return mBufferSize;
    }

    /**
     * Returns the accumulated wait and resets it, so each call covers only the time since the
     * previous one.
     */
    public long getWaitTime() {
        long t = mWaitTime;
        mWaitTime = 0;
        return t;
    }

}
