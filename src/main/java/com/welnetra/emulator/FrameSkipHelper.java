package com.welnetra.emulator;

import nes.emulator.engine.EmuEngine;

/**
 * Paces emulation and decides which frames to draw. A frameSkip of -1 adapts the skip count to
 * emulation speed; any other value stays fixed.
 */
public class FrameSkipHelper {

    private static final int    MAX_FRAME_SKIP          = 3;

    private EmuAudio mAudio = null;
    private int mFrameSkip = 0;
    private int mCurrentFrameSkip = 0;
    private int mFrameCount = 0;
    private long mFrameStartTime = 0;
    private long mEmulationTime = 0;
    private int mMillsPerFrame = 0;
    private boolean mFastForward = false;
    /**
     * In fast forward this flips every frame, so every other frame is neither drawn, given audio,
     * nor timed.
     */
    private boolean mFastForwardSkip = false;

    public void init(int frameSkip, EmuAudio audio) {
        mFrameSkip = frameSkip;
        mAudio = audio;

        mFrameCount = 0;
        mCurrentFrameSkip = 0;
        mEmulationTime = 0;
        mMillsPerFrame = getMillsPerFrame();

        if (mFrameSkip != -1) mCurrentFrameSkip = mFrameSkip;
    }

    public void uninit() {
    }

    public void setFastForward(boolean fastForward) {
        mFastForward = fastForward;
    }

    public boolean getFastForward() {
        return mFastForward;
    }

    public void notifyStartFrame() {
        if (mFastForward) {
            // The start time is taken only on frames that will be timed.
            if (!mFastForwardSkip) mFrameStartTime = getTime();
            mFastForwardSkip = !mFastForwardSkip;
        } else {
            mFastForwardSkip = false;
            mFrameStartTime = getTime();
        }
    }

    public boolean shouldDrawFrame() {
        return mFrameCount == 0 && !mFastForwardSkip;
    }

    public boolean shouldWriteAudio() {
        return !mFastForwardSkip;
    }

    public void notifyEndFrame() {

        long millis;
        int wait_time;

        if (mFastForwardSkip) return;

        // get the frame time
        wait_time = (int)(getTime() - mFrameStartTime);

        // increase count
        mFrameCount = (mFrameCount + 1) % (mCurrentFrameSkip + 1);

        if (mFrameSkip != -1) {
            // With audio on, the blocking audio write paces the loop, so sleeping happens only
            // without audio.
            if (!mAudio.isEnabled()) {
                // wait for the rest of the frame time
                wait_time = mMillsPerFrame - wait_time;
                if (wait_time > 0) sleep(wait_time);
            }
            return;
        }

        // increase the emulation time
        if (mAudio.isEnabled()) {
            // Time blocked in audio writes is not emulation work, so it is subtracted.
            mEmulationTime += (wait_time - mAudio.getWaitTime());
        } else {
            mEmulationTime += wait_time;
        }

        // check if the emulation speed should be adjusted
        if (mFrameCount == 0) {
            // get the average time per frame
            millis = mEmulationTime / (mCurrentFrameSkip + 1);

            // adjust to avoid slow emulation
            if (millis > mMillsPerFrame) {
                // Raises the skip by one, capped at MAX_FRAME_SKIP.
                mCurrentFrameSkip = min(mCurrentFrameSkip + 1, MAX_FRAME_SKIP);
            } else if (millis < mMillsPerFrame) {
                // Lowers the skip by one, never below 0.
                mCurrentFrameSkip = max(mCurrentFrameSkip - 1, 0);
            }

            if (!mAudio.isEnabled()) {
                // Sleeps out the rest of the group's budget. Example: 3 frames at 16 ms = 48 ms.
                millis = (mCurrentFrameSkip + 1) * mMillsPerFrame;
                if (millis > mEmulationTime) {
                    sleep(millis - mEmulationTime);
                }
            }

            mEmulationTime = 0;
        }

    }

    public void sleep(long millis) {
        try {
            // An interrupt cuts the sleep short and is swallowed.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Truncated: 60 fps gives 16 ms, and 50 fps gives 20 ms.
     */
    public int getMillsPerFrame() {
        return (int)(1000.0f/EmuEngine.getFrameRate());
    }

    private long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the smaller of the two.
     */
    public int min(int i, int j) {
        return i > j ? j : i;
    }

    /**
     * Returns the larger of the two.
     */
    public int max(int i, int j) {
        return i < j ? j : i;
    }

}
