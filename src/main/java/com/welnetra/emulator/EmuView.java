package com.welnetra.emulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import nes.emulator.engine.EmuEngine;

/**
 * Surface view that draws the engine's bitmap, scaled according to the frame-scale and smoothing
 * preferences. It adds itself to the parent frame when constructed.
 */
public class EmuView extends SurfaceView implements SurfaceHolder.Callback {

    public static final String PREF_FRAME_SCALE = "pref_key_graphics_frame_size";
    public static final String PREF_SMOOTHING   = "pref_key_graphics_smoothing";
    /**
     * Negative values select modes; any other value is a scale factor. AUTO keeps the aspect
     * ratio, and FORCEFULLSCREEN stretches to fill.
     */
    public static final float FRAME_SCALE_AUTO      = -1.0f;
    public static final float FRAME_SCALE_FORCEFULLSCREEN = -2.0f;
    private static final float DEF_FRAMESCALE        = FRAME_SCALE_AUTO;
    private static final boolean DEF_SMOOTHING       = true;

    private FrameLayout mParentFrame = null;
    private Handler mHandler = null;
    private Bitmap mBitmap = null;
    private Rect mRectSrc = null;
    private Rect mRectDst = null;
    private int mWidth  = 0;
    private int mHeight = 0;
    private float mFrameScale = DEF_FRAMESCALE;
    private boolean mSmoothing = DEF_SMOOTHING;

    public EmuView(Context context, FrameLayout parent, Handler handler) {
        super(context);

        getHolder().addCallback(this);
        // Matches the bitmap's RGB_565 config.
        getHolder().setFormat(PixelFormat.RGB_565);
        getHolder().setKeepScreenOn(true);

        mHandler = handler;
        mParentFrame = parent;

        mParentFrame.addView(this);

        setDefaultPreferences(context);

        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        updateRect();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    public void reset()
    {
    }

    public int getKeyState()
    {
        return 0;
    }

    public void init(Context context, float accelSensitivity)
    {
        mBitmap = Bitmap.createBitmap(
                EmuEngine.getBitmapWidth(),
                EmuEngine.getBitmapHeight(),
                Bitmap.Config.RGB_565
        );

        mRectSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

        loadPreferences(context);

        // Clearing the cached size and destination rectangle forces the next updateRect to
        // recompute using the reloaded preferences.
        mRectDst = null;
        mWidth = 0;
        mHeight = 0;
    }

    public void uninit()
    {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mRectSrc = null;
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    public synchronized void drawFrame()
    {
        // When the view size no longer matches the cached one, send message 2 to the handler and
        // drop this frame rather than draw with a stale rectangle.
        if (mWidth != getWidth() || mHeight != getHeight()) {
            mHandler.sendEmptyMessage(2);
            return;
        }

        if (mBitmap == null) return;

        SurfaceHolder holder = getHolder();
        if (holder == null) return;

        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;

        canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, null);
        holder.unlockCanvasAndPost(canvas);
    }

    public synchronized void updateRect()
    {
        int w = getWidth();
        int h = getHeight();

        // A zero size means the view has not been laid out yet.
        if (w == 0 || h == 0) return;

        // Skip recomputing when the size is unchanged.
        if ((w == mWidth) && (h == mHeight) && (mRectDst != null)) return;

        if (mSmoothing)
            updateRectWithSmoothing(w, h);
        else
            updateRectNoSmoothing(w, h);

        mWidth = w;
        mHeight = h;

    }

    /**
     * Gives the surface a small fixed size near the bitmap's resolution and lets the system scale
     * it up to the view. Example: a 256x240 bitmap in a 1080x1920 portrait view gives a 256x455
     * surface, with the bitmap drawn at (0,107).
     */
    private void updateRectWithSmoothing(int w, int h)
    {
        int offsetx=0, offsety=0;

        int fixedWidth = -1;
        int fixedHeight = -1;

        int destWidth = -1;
        int destHeight = -1;

        if (mFrameScale == FRAME_SCALE_AUTO) {
            if (w < h) {
                fixedWidth = EmuEngine.getBitmapWidth();
                fixedHeight = EmuEngine.getBitmapWidth() * h / w;

                offsetx = (fixedWidth - EmuEngine.getBitmapWidth()) / 2;
                offsety = (fixedHeight - EmuEngine.getBitmapHeight()) / 2;
            } else {
                // Landscape keeps the height at the bitmap height and widens the width to the
                // view's aspect ratio.
                fixedWidth = EmuEngine.getBitmapHeight() * w / h;
                fixedHeight = EmuEngine.getBitmapHeight();

                offsetx = (fixedWidth - EmuEngine.getBitmapWidth()) / 2;
                offsety = (fixedHeight - EmuEngine.getBitmapHeight()) / 2;
            }

            destWidth = EmuEngine.getBitmapWidth();
            destHeight = EmuEngine.getBitmapHeight();
        } else if (mFrameScale == FRAME_SCALE_FORCEFULLSCREEN) {
            if (w < h) {
                fixedWidth = EmuEngine.getBitmapWidth();
                fixedHeight = EmuEngine.getBitmapWidth() * h / w;
            } else {
                fixedWidth = EmuEngine.getBitmapHeight() * w / h;
                fixedHeight = EmuEngine.getBitmapHeight();
            }

            // The bitmap fills the whole fixed surface, so it is stretched.
            destWidth = fixedWidth;
            destHeight = fixedHeight;
        } else {
            fixedWidth  = (int)(w / mFrameScale);
            fixedHeight = (int)(h / mFrameScale);

            if (w < h) {
                offsetx = (fixedWidth - EmuEngine.getBitmapWidth()) / 2;
                offsety = (fixedHeight - EmuEngine.getBitmapHeight()) / 2;
            } else {
                offsetx = (fixedWidth - EmuEngine.getBitmapWidth()) / 2;
                offsety = (fixedHeight - EmuEngine.getBitmapHeight()) / 2;
            }

            destWidth = EmuEngine.getBitmapWidth();
            destHeight = EmuEngine.getBitmapHeight();
        }

        // Top-aligns when the image is taller than the surface. A negative x offset is kept, which
        // crops both sides evenly.
        if (offsety < 0) offsety = 0;
        getHolder().setFixedSize(fixedWidth, fixedHeight);

        mRectDst = new Rect(offsetx, offsety, destWidth + offsetx, destHeight + offsety);
    }

    /**
     * The surface matches the view, and the bitmap is scaled when drawn. Example: a 256x240 bitmap
     * in a 1920x1080 view with AUTO is drawn at 1152x1080 with an x offset of 384.
     */
    private void updateRectNoSmoothing(int width, int height)
    {
        int offsetx=0, offsety=0;
        int destWidth = -1;
        int destHeight = -1;

        if (mFrameScale == FRAME_SCALE_AUTO) {
            if (width < height) {
                destWidth = width;
                destHeight = width * EmuEngine.getBitmapHeight() / EmuEngine.getBitmapWidth();
            } else {
                destWidth = height * EmuEngine.getBitmapWidth() / EmuEngine.getBitmapHeight();
                destHeight = height;
            }

            offsetx = (width - destWidth) / 2;
            offsety = (height - destHeight) / 2;
        } else if (mFrameScale == FRAME_SCALE_FORCEFULLSCREEN) {
            destWidth = width;
            destHeight = height;
        } else {
            // Example: a scale of 2.0 gives 512x480, centered.
            destWidth = (int)(EmuEngine.getBitmapWidth() * mFrameScale);
            destHeight = (int)(EmuEngine.getBitmapHeight() * mFrameScale);

            offsetx = (width - destWidth) / 2;
            offsety = (height - destHeight) / 2;
        }

        if (offsety < 0) offsety = 0;
        getHolder().setFixedSize(width, height);

        mRectDst = new Rect(offsetx, offsety, destWidth + offsetx, destHeight + offsety);
    }

    public void loadPreferences(Context context)
    {
        // Compared with == against the sentinels. The stored strings round-trip exactly, e.g.
        // "-1.0".
        mFrameScale = EmuPreferences.getFloat(context, PREF_FRAME_SCALE, DEF_FRAMESCALE);
        mSmoothing  = EmuPreferences.getBoolean(context, PREF_SMOOTHING, DEF_SMOOTHING);
    }

    public void setDefaultPreferences(Context context)
    {
        EmuPreferences.setDefFloat(context, PREF_FRAME_SCALE, DEF_FRAMESCALE);
        EmuPreferences.setDefBoolean(context, PREF_SMOOTHING, DEF_SMOOTHING);
    }

}
