/*
 * Wraps a view in a frame that plays a touch ripple: init inflates a layout into the frame, keeps
 * its background frame and ripple image, and wires three ValueAnimators that drive the background
 * alpha, the ripple image's scale and the ripple image's fade-out. The touch listener starts the
 * background and scale animations on a press and calls resetRipple when the finger leaves the view
 * or the gesture ends. The shared animating flag and the scale animator's duration decide whether
 * the fade starts at once or when scaling ends. XML attributes pick the colour, whether the ripple
 * fills the view, and whether later children go into an inner content container.
 */
package de.melmemex.flatnote.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.ColorListener;

/**
 * Custom layout that can be used to wrap one of the views in flatnote to enrich it with a ripple effect
 */
public class RippleFrame extends FrameLayout implements ColorListener {

    /**
     * Drives the background frame's alpha; each press and each release set new start and end
     * values before restarting it.
     */
    private ValueAnimator backgroundAlphaAnimator = new ValueAnimator();
    private ValueAnimator rippleScaleAnimator = new ValueAnimator();
    private ValueAnimator fadeAnimator = new ValueAnimator();
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * True while the scale animation runs; resetRipple uses it to choose between fading at once
     * and fading after scaling ends.
     */
    private boolean animating = false;

    private boolean inflated = false;

    private FrameLayout backgroundFrame;
    private ImageView rippleImage;

    /**
     * Field initialisers run after the FrameLayout constructor, so getContext() is already
     * available here; an XML attribute may replace this default later in the constructor.
     */
    private int rippleColor = ContextCompat.getColor(getContext(), R.color.neutralRipple);

    /*Attributes*/
    private boolean contentInContainer = false;
    /**
     * When true, a press shows the ripple image at its origin at full scale with no background
     * tint, instead of growing it from the touch point.
     */
    private boolean rippleInBounds = false;

    /**
     * An empty listener still matters: setting any click listener makes the view clickable, so the
     * frame's onTouchEvent claims ACTION_DOWN and the later MOVE and UP events keep reaching the
     * touch listener, which returns false.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * touchBounds is the view's rectangle in parent coordinates at ACTION_DOWN and becomes null
     * once the finger leaves it, so a later release does not reset a second time.
     */
    private class RFOnTouchListener implements OnTouchListener {
        private Rect touchBounds;
        private float touchScale;

        /**
         * Fades the background from its current alpha to zero in 150 ms. If scaling has finished,
         * the ripple fades at once; otherwise the scale duration is set to 175, which the end
         * listener in init treats as the signal to fade once scaling ends.
         */
        private void resetRipple() {
            // Read before cancel so the fade starts where the alpha is now; the animator was
            // always started by the ACTION_DOWN that set touchBounds.
            float currentAlpha = (float) backgroundAlphaAnimator.getAnimatedValue();
            backgroundAlphaAnimator.cancel();
            backgroundAlphaAnimator.setFloatValues(currentAlpha, 0.0f);
            backgroundAlphaAnimator.setInterpolator(accelerateInterpolator);
            backgroundAlphaAnimator.setDuration(150);
            backgroundAlphaAnimator.start();
            if (!animating) {
                fadeAnimator.start();
            } else {
                rippleScaleAnimator.setDuration(175);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN returns early; every other action falls through to the reset check
            // below.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // A fade still running from the last release would dim this ripple.
                fadeAnimator.cancel();
                // Restores the opacity that a finished fade left at zero.
                rippleImage.setAlpha(0.33f);
                if (rippleInBounds) {
                    touchScale = 1.0f;
                    rippleImage.setX(0.0f);
                    rippleImage.setY(0.0f);
                    // Start and end of zero keep the background tint hidden in this mode.
                    backgroundAlphaAnimator.setFloatValues(0.0f, 0.0f);
                } else {
                    backgroundAlphaAnimator.setFloatValues(0.00f, 0.25f);
                    // Puts the image's top-left corner half the view's width and height (integer
                    // halves) up and left of the touch point.
                    rippleImage.setX(event.getX() - (touchBounds.width() / 2));
                    rippleImage.setY(event.getY() - (touchBounds.height() / 2));
                    int smallerSide = touchBounds.width();
                    int largerSide = touchBounds.width();

                    // The scale is measured along the longer side, starting from the touch point's
                    // distance to that side's middle.
                    if (touchBounds.height() > touchBounds.width()) {
                        smallerSide = touchBounds.width();
                        largerSide = touchBounds.height();
                        touchScale = (largerSide / 2) - event.getY();
                    } else {
                        smallerSide = touchBounds.height();
                        largerSide = touchBounds.width();
                        touchScale = (largerSide / 2) - event.getX();
                    }

                    if (touchScale < 0) touchScale = touchScale * (-1f);

                    // Integer divisions for largerSide / 2 and largerSide / smallerSide. Example:
                    // a 200 x 100 view touched at x = 30 gives distance 100 - 30 = 70, then (1 +
                    // 70 / 100) * (200 / 100 + 1) = 1.7 * 3 = 5.1; a touch in the middle gives 3.
                    touchScale = (1f + (touchScale / (largerSide / 2))) * (largerSide / smallerSide + 1f);
                }
                backgroundAlphaAnimator.setInterpolator(decelerateInterpolator);
                backgroundAlphaAnimator.setDuration(250);
                backgroundAlphaAnimator.start();

                rippleScaleAnimator.setFloatValues(0.00f, touchScale);
                // Restores the duration that resetRipple may have set to 175, so a press that is
                // held through the whole scale does not trigger the end listener's fade.
                rippleScaleAnimator.setDuration(rippleDuration);
                rippleScaleAnimator.start();

                // Returning false lets the frame's own onTouchEvent handle the event too, so
                // clicks still work.
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && touchBounds != null) {
                // Event coordinates are relative to the view while touchBounds uses the parent's,
                // so the view's left and top are added before testing.
                if (!touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    resetRipple();
                    // Clearing the bounds stops later MOVE events and the final UP from resetting
                    // again.
                    touchBounds = null;
                }
            }

            // Covers ACTION_UP, ACTION_CANCEL and any other non-move action while the finger is
            // still inside.
            if (event.getAction() != MotionEvent.ACTION_MOVE && touchBounds != null) {
                resetRipple();
            }

            return false;
        }
    }

    public RippleFrame(Context context) {
        super(context);
        // Edit mode skips init, so no views are looked up and no animators are wired.
        if (!isInEditMode()) init();
    }

    public RippleFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) init();

        // init has already coloured the views with the default; the attributes are read afterwards
        // and setRippleColor reapplies the chosen colour.
        Resources.Theme theme = getContext().getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.RippleFrame, 0, 0);

        //Now get all important attributes:
        try {
            //Get content in content container attribute
            contentInContainer = typedArray.getBoolean(R.styleable.RippleFrame_rippleInContainer, contentInContainer);
            //Get ripple Color
            rippleColor = typedArray.getColor(R.styleable.RippleFrame_rippleColor, rippleColor);
            //Get ripple in bounds attribute
            rippleInBounds = typedArray.getBoolean(R.styleable.RippleFrame_rippleInBounds, rippleInBounds);
            // In edit mode the ripple views were never looked up, so colouring them is skipped.
            if (!isInEditMode())
                setRippleColor(rippleColor);
        } finally {
            typedArray.recycle();
        }

    }

    public RippleFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) init();

        Resources.Theme theme = getContext().getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.RippleFrame, 0, 0);

        //Now get all important attributes:
        try {
            //Get content in content container attribute
            contentInContainer = typedArray.getBoolean(R.styleable.RippleFrame_rippleInContainer, contentInContainer);
            //Get ripple Color
            rippleColor = typedArray.getColor(R.styleable.RippleFrame_rippleColor, rippleColor);
            //Get ripple in bounds attribute
            rippleInBounds = typedArray.getBoolean(R.styleable.RippleFrame_rippleInBounds, rippleInBounds);
            if (!isInEditMode())
                setRippleColor(rippleColor);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Must run before any touch or colour call, since every later method uses the views it looks
     * up and the listeners it wires.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_ripple_frame, this);
        // This is set only after inflation, so the layout's own children go into the frame itself.
        // Children added later go into the content container when contentInContainer is set.
        inflated = true;
        setOnClickListener(clickListener);
        setOnTouchListener(new RFOnTouchListener());
        backgroundFrame = (FrameLayout) findViewById(R.id.buttonBackground);
        rippleImage = (ImageView) findViewById(R.id.rippleView);
        backgroundFrame.setBackgroundColor(rippleColor);
        // Background transparent and ripple at zero scale, so nothing shows until a press.
        backgroundFrame.setAlpha(0.0f);

        rippleImage.setScaleX(0.0f);
        rippleImage.setScaleY(0.0f);
        rippleImage.setColorFilter(rippleColor);

        backgroundAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                backgroundFrame.setAlpha((float) animation.getAnimatedValue());
            }
        });

        rippleScaleAnimator.setDuration(rippleDuration);
        rippleScaleAnimator.setInterpolator(decelerateInterpolator);
        rippleScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleImage.setScaleX((float) animation.getAnimatedValue());
                rippleImage.setScaleY((float) animation.getAnimatedValue());
            }
        });
        // A scale that ends on its own keeps rippleDuration and leaves fading to resetRipple; only
        // the 175 set during a mid-scale release makes the end callback start the fade.
        rippleScaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (animation.getDuration() == 175) {
                    fadeAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        fadeAnimator.setDuration(150);
        // Fades the ripple image from the 0.33 alpha a press sets down to zero.
        fadeAnimator.setFloatValues(0.33f, 0.0f);
        fadeAnimator.setInterpolator(accelerateInterpolator);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleImage.setAlpha((float) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Each scale animation lasts 10 ms longer than the long-press timeout, for example 510 ms with
     * a 500 ms timeout.
     */
    private static final int rippleDuration = ViewConfiguration.getLongPressTimeout() + 10;

    @Override
    public void onColorChanged(int color, int secondary, boolean animate) {
        // Only the primary colour is used; secondary and animate are ignored.
        setRippleColor(color);
    }

    @Override
    public void addView(View child) {
        // Children are redirected only after init and with rippleInContainer set; they go to the
        // FrameLayout with id contentContainer in the inflated layout, looked up on each call, and
        // the other overloads below follow the same rule.
        if (inflated && contentInContainer) {
            //We have to add it in our content container
            FrameLayout contentContainer = (FrameLayout) findViewById(R.id.contentContainer);
            contentContainer.addView(child);
        } else {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (inflated && contentInContainer) {
            FrameLayout contentContainer = (FrameLayout) findViewById(R.id.contentContainer);
            contentContainer.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (inflated && contentInContainer) {
            FrameLayout contentContainer = (FrameLayout) findViewById(R.id.contentContainer);
            contentContainer.addView(child, width, height);
        } else {
            super.addView(child, width, height);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (inflated && contentInContainer) {
            FrameLayout contentContainer = (FrameLayout) findViewById(R.id.contentContainer);
            contentContainer.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (inflated && contentInContainer) {
            FrameLayout contentContainer = (FrameLayout) findViewById(R.id.contentContainer);
            contentContainer.addView(child, params);
        } else {
            super.addView(child, params);
        }
    }

    /**
     * Touches the ripple views directly, so init must have run; tints both the background frame
     * and the ripple image.
     */
    public void setRippleColor(int color) {
        this.rippleColor = color;
        backgroundFrame.setBackgroundColor(rippleColor);
        rippleImage.setColorFilter(rippleColor);
    }

    public void setRippleInBounds(boolean inBounds) {
        // Read only on ACTION_DOWN, so a change takes effect from the next press.
        this.rippleInBounds = inBounds;
    }

}
