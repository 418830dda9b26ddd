/*
 * Draws audio bytes passed to setFftData either as a waveform computed in onDraw or as 32 vertical
 * bars whose tops are animated by one ValueAnimator each toward heights derived from FFT
 * magnitudes. Both modes first draw the previous frame's points with a fainter glow paint. The
 * bounds rectangle is refreshed only in onDraw, so bar heights and spacing use the size from the
 * last draw. setTransparentBackground separately animates the view's background tint.
 */
package de.melmemex.flatnote.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import de.melmemex.flatnote.MyApplication;

/**
 * A view that draws received audio data either as a waveform or as animated bars
 */
public class VisualizerView extends View {
    /**
     * Last data received; while null, onDraw draws nothing.
     */
    private byte[] fftData;
    private Rect bounds = new Rect();
    private Paint barPaint = new Paint();
    private Paint glowPaint = new Paint();
    private boolean barMode = false;
    /**
     * Each animator writes only the top y of its own bar in barPoints and posts a redraw.
     */
    private ValueAnimator[] barAnimators;
    /**
     * Segments for Canvas.drawLines, four floats per bar: x, bottom y, x, top y.
     */
    private float[] barPoints;
    private float[] previousBarPoints;
    private float[] wavePoints;
    private float[] previousWavePoints;

    /**
     * Flips on every bar update, so the glow snapshot is taken every second call.
     */
    boolean snapshotToggle = true;

    boolean transparentBackground = false;

    float barSpacing;
    float barWidth;

    byte sampleReal;
    byte sampleImaginary;
    float magnitude;
    int magnitudeDecibels;


    public VisualizerView(Context context) {
        super(context);
        initPaints();
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        fftData = null;
        barPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        barPaint.setAntiAlias(true);
        barPaint.setColor(Color.WHITE);
        glowPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, getResources().getDisplayMetrics()));
        glowPaint.setAntiAlias(true);
        glowPaint.setColor(Color.WHITE);
        glowPaint.setAlpha(90);

        barAnimators = new ValueAnimator[32];
        for (int a = 0; a < 32; a++) {
            // Index of bar a's top y, e.g. bar 2 writes barPoints[11]; each listener captures its
            // own index.
            final int pointIndex = (4 * a) + 3;
            barAnimators[a] = new ValueAnimator();
            barAnimators[a].setDuration(120L);
            barAnimators[a].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    barPoints[pointIndex] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        }
    }

    public void setFftData(byte[] fft, boolean waveform) {
        //Dont do anything if we are displaying something different from what is being requested
        if (waveform == barMode) return;

        fftData = fft;

        if (barMode) {
            // Sized at four floats per byte though only four per bar are filled; the array only
            // ever grows.
            if (barPoints == null || barPoints.length < fftData.length * 4)
                barPoints = new float[fftData.length * 4];

            //Snapshot points of last call to draw a glow effect
            if (snapshotToggle) previousBarPoints = barPoints.clone();
            snapshotToggle = !snapshotToggle;
            // One bar per 32 bytes, e.g. 1024 bytes give the 32 bars that have animators.
            for (int a = 0; a < (fftData.length / 32); a++) {
                barAnimators[a].cancel();
                barPoints[4 * a] = (a * barSpacing) + (barWidth / 2f);
                barPoints[4 * a + 2] = (a * barSpacing) + (barWidth / 2f);
                // Bytes a*2+2 and a*2+3 are read as the real and imaginary parts of one bin,
                // skipping the first two bytes.
                sampleReal = fftData[a * 2 + 2];
                sampleImaginary = fftData[a * 2 + 3];
                // Byte products are ints, so the largest value is 128*128 + 128*128 = 32768.
                magnitude = ((sampleReal * sampleReal) + ((sampleImaginary * sampleImaginary)));
                if (magnitude > 0.0f) {
                    // E.g. parts 10 and 0 give 100, i.e. 20 dB, and 32768 gives 45; zero power
                    // maps to 0 to avoid log10(0).
                    magnitudeDecibels = (int) (10f * Math.log10(magnitude));
                } else {
                    magnitudeDecibels = 0;
                }

                barPoints[4 * a + 1] = bounds.height();
                // Animates the top from its current value to height minus dB times height / 54
                // (integer division): at height 540 each dB lifts the bar 10 px, so 20 dB ends at
                // y 340; under 54 px the factor is 0 and bars stay flat.
                barAnimators[a].setFloatValues(barPoints[4 * a + 3], bounds.height() - magnitudeDecibels * (bounds.height() / 54));

                barAnimators[a].start();
            }
        } else {
            // Waveform points are recomputed from fftData in onDraw.
            invalidate();
        }
    }

    public boolean isBarMode() {
        return this.barMode;
    }

    public boolean isTransparentBackground() {
        return transparentBackground;
    }

    public void toggleBarMode() {
        this.barMode = !barMode;
        //Clear canvas
        for (int a = 0; a < 32; a++) {
            barAnimators[a].cancel();
        }
        if (barMode) {
            //Calculate bar spacing and bar width
            barSpacing = (float) bounds.width() / 32f;
            barWidth = barSpacing - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics());
            // Spreads 32 gaps over 31 so the last bar ends at the right edge: width 320 at one
            // pixel per dp gives spacing 10 and width 7, then 7 + 3 * 32 / 31 ≈ 10.1, and 31 *
            // 10.1 + 7 = 320.
            barSpacing = barWidth + (barSpacing - barWidth) * 32f / 31f;
            barPaint.setStrokeWidth(barWidth);
            glowPaint.setStrokeWidth(barWidth);
            barPaint.setAlpha(160);
            glowPaint.setAlpha(90);
        } else {
            barPaint.setAlpha(255);
            glowPaint.setAlpha(64);
            barPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
            glowPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, getResources().getDisplayMetrics()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (fftData == null) {
            return;
        }

        bounds.set(0, 0, getWidth(), getHeight());

        float[] pointsToDraw;


        if (barMode) {
            // Recomputes the bar layout when the width is under 10, e.g. after toggleBarMode ran
            // before the view had a size.
            if (barWidth < 10) {
                barSpacing = (float) bounds.width() / 32f;
                barWidth = barSpacing - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics());
                barSpacing = barWidth + (barSpacing - barWidth) * 32f / 31f;
                barPaint.setStrokeWidth(barWidth);
                glowPaint.setStrokeWidth(barWidth);
                barPaint.setAlpha(160);
                glowPaint.setAlpha(90);
            }
            // The glow goes down first so the current bars are drawn over it.
            if (previousBarPoints != null) canvas.drawLines(previousBarPoints, glowPaint);

            if (barPoints == null) {
                return;
            }

            pointsToDraw = barPoints;
        } else {
            if (wavePoints == null || wavePoints.length < fftData.length * 4)
                wavePoints = new float[fftData.length * 4];

            // Copied before refilling, so the glow shows the previous frame's wave.
            previousWavePoints = wavePoints.clone();

            // n bytes give n - 1 segments spanning the full width.
            for (int i = 0; i < fftData.length - 1; i++) {
                wavePoints[i * 4] = bounds.width()
                        * i / (fftData.length - 1);
                // Adding 128 and casting back to byte centres each byte as unsigned around 128:
                // stored -128 becomes 0 and sits at mid-height, stored 0 becomes -128 and sits 27%
                // of the height above the middle.
                wavePoints[i * 4 + 1] = bounds.height() / 2
                        + ((byte) (fftData[i] + 128))
                        * (bounds.height() * 0.27f) / 128;
                wavePoints[i * 4 + 2] = bounds.width() * (i + 1)
                        / (fftData.length - 1);
                wavePoints[i * 4 + 3] = bounds.height() / 2
                        + ((byte) (fftData[i + 1] + 128))
                        * (bounds.height() * 0.27f) / 128;
            }
            canvas.drawLines(previousWavePoints, glowPaint);
            pointsToDraw = wavePoints;
        }
        canvas.drawLines(pointsToDraw, barPaint);
    }

    public void setBarMode(boolean barMode) {
        if (this.barMode == barMode) {
            return;
        } else {
            toggleBarMode();
        }
    }

    /**
     * Drops the last audio data, so the view stays empty until the next setFftData.
     */
    public void clearVisualizer() {
        fftData = null;
        invalidate();
    }

    public void setColor(int color) {
        // Paint.setColor also sets alpha from the colour, so each mode's alphas are reapplied; in
        // waveform mode the bar paint keeps the colour's own alpha.
        barPaint.setColor(color);
        glowPaint.setColor(color);

        if (this.barMode) {
            barPaint.setAlpha(160);
            glowPaint.setAlpha(90);
        } else {
            glowPaint.setAlpha(64);
        }

        invalidate();
    }

    public void setTransparentBackground(boolean transparent) {
        // Animates between transparent and a translucent tint that is dark when the
        // DarkSkinEnabled setting is on and light otherwise, over 225 ms, always starting from the
        // fixed colour rather than the current background.
        ValueAnimator colorAnimator = null;
        if (transparent) {
            if (((MyApplication) getContext().getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#A6000000"), Color.TRANSPARENT);
            } else {
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#42FFFFFF"), Color.TRANSPARENT);
            }
        } else {
            if (((MyApplication) getContext().getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled")) {
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, Color.parseColor("#A6000000"));
            } else {
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, Color.parseColor("#42FFFFFF"));
            }
        }
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setBackgroundColor((int) animation.getAnimatedValue());
            }
        });
        colorAnimator.setDuration(225);
        colorAnimator.start();
        // The flag changes at once, before the colour animation finishes.
        this.transparentBackground = transparent;
    }
}
