/*
 * Shows only part of its image. The image is rendered once into an offscreen bitmap the size of
 * the view and wrapped in a BitmapShader. A horizontal band or a pie wedge is then filled with
 * that shader, with clipStart and clipSize as fractions of the width or of a full turn. The cache
 * is dropped on a drawable change, a layout change and detach, and rebuilt on the next draw.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import com.bridemex.radarbot.R;

public class ClipImageView extends AppCompatImageView {

    public static final int CLIP_MODE_HORZ   = 0;
    public static final int CLIP_MODE_ANGLE  = 2;

    private float  clipSize;
    private float  clipStart;
    private int    clipMode;
    private RectF  clipRect;
    private Drawable lastDrawable;
    private Bitmap clipBitmap;
    private Paint  clipPaint;
    private BitmapShader clipShader;

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipRect = new RectF();
        initAttributes(context, attrs);
    }

    /**
     * Without attributes, clipSize stays zero, so nothing is drawn until setClipSize is called.
     * With attributes, clipSize defaults to 1, the whole image.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.ClipImageView);
            clipMode = types.getInt(R.styleable.ClipImageView_clipMode, 0);
            clipStart = types.getFloat(R.styleable.ClipImageView_clipStart, 0);
            clipSize  = types.getFloat(R.styleable.ClipImageView_clipSize, 1);
            types.recycle();
        }
    }

    /**
     * Drops the cached render. Because onDraw rebuilds whenever clipShader is null, the invalidate
     * below makes the next draw re-render the current image.
     */
    protected void releaseResources() {

        if (clipPaint != null) {
            clipPaint.setShader(null);
            clipPaint = null;
        }

        if (clipShader != null) {
            clipShader = null;
        }

        if (clipBitmap != null) {
            clipBitmap.recycle();
            clipBitmap = null;
        }

        invalidate();
    }

    public int getClipMode() {
        return clipMode;
    }

    public float getClipSize() {
        return clipSize;
    }

    public float getClipStart() {
        return clipStart;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseResources();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // A zero width or height draws nothing and skips creating the bitmap.
        if (w != 0 && h != 0)
        {
            // Identity comparison: swapping the drawable rebuilds the cache, but changes inside
            // the same drawable object do not.
            if (lastDrawable != getDrawable()) {
                releaseResources();
                lastDrawable = getDrawable();
            }

            if (clipShader == null) {
                // Generate a bitmap and cache it for performance
                clipBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas clipCanvas = new Canvas(clipBitmap);
                // Render the image
                super.onDraw(clipCanvas);

                clipShader = new BitmapShader(clipBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                clipPaint.setShader(clipShader);
            }

            if (clipSize != 0)
            {
                clipRect.left = 0;
                clipRect.right = w;
                clipRect.top = 0;
                clipRect.bottom = h;

                switch (clipMode) {
                    case CLIP_MODE_HORZ: {
                        // Example: width 200, start 0.25 and size 0.5 fill x from 50 to 150.
                        canvas.drawRect(w * clipStart, 0, w * (clipStart + clipSize), h, clipPaint);
                        break;
                    }

                    case CLIP_MODE_ANGLE: {
                        // Angles run clockwise from the three o'clock position, so start 0.25 and
                        // size 0.5 fill a half-disc from 90 to 270 degrees through the centre.
                        // Modes other than the two constants draw nothing.
                        canvas.drawArc(clipRect, 360 * clipStart, 360 * clipSize, true, clipPaint);
                        break;
                    }
                }
            }
        }
    }

    // Release resources if the layout changes
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            releaseResources();
        }
    }

    public void setClipMode(int clipMode) {
        this.clipMode = clipMode;
        invalidate();
    }

    @Keep
    public void setClipSize(float size) {
        clipSize = size;
        invalidate();
    }

    @Keep
    public void setClipStart(float start) {
        clipStart = start;
        invalidate();
    }
}
