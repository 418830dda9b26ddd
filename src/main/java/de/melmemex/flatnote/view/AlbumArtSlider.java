/*
 * Shows adapter pages in a horizontal RecyclerView that is kept square and snaps every drag or
 * fling to a whole page. The fields position and settling track the target page. A fling asks
 * SnappyLinearLayoutManager for a page derived from fling distance, a finger lift asks it for the
 * nearest page, and the scroll listener reports the page to the SwipeListener once scrolling
 * rests. onTouchEvent also turns short taps into clicks and unmoved 750 ms holds into long clicks
 * when LongPressTagedit is on, and hands down events and mostly vertical moves to the root
 * CoordinatorLayout.
 */
package de.melmemex.flatnote.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.melmemex.flatnote.ColorListener;
import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;

public class AlbumArtSlider extends RecyclerView{

    /**
     * Target page, set by flings, snaps and scroll calls, reset to 0 by setAdapter, and read by
     * the layout manager's snap math.
     */
    private int position = 0;
    /**
     * Changes how smoothScrollToPosition and scrollToPosition treat a request for the current
     * position, and decides whether an idle scroll state reports a swipe.
     */
    private boolean settling = false;

    private ColorListener colorListener = new ColorListener() {
        @Override
        public void onColorChanged(int color, int secondary, boolean animate) {

        }
    };

    /**
     * Does nothing until setSwipeListener replaces it, so onSwipe is called without a null check.
     */
    private SwipeListener swipeListener = new SwipeListener() {
        @Override
        public void onSwipe(int swipePosition) {

        }
    };

    private RecyclerView.OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Idle with settling false means a scroll ended that no snap started, so it snaps back
            // to position; that call takes smoothScrollToPosition's last branch, which clears
            // settling again before the check below reads it.
            if(newState == RecyclerView.SCROLL_STATE_IDLE && !settling){
                settling = true;
                smoothScrollToPosition(position);
            }

            // Fires when scrolling rests with settling still set, as after fling, which scrolls
            // through the superclass and leaves the flag on.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && settling){
                //PageListener call
                swipeListener.onSwipe(position);
            }
        }
    };

    private boolean longPressPending = false;
    private Handler handler = new Handler();
    /**
     * longPressPending is cleared by larger moves, by up and by a snap, so only a hold with little
     * movement reaches performLongClick.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longPressPending) {
                performLongClick();
            }
        }
    };

    public void setChangeColorListener(ColorListener listener){
        colorListener = listener;
    }

    public void setSwipeListener(SwipeListener swipeListener){
        this.swipeListener = swipeListener;
    }


    public AlbumArtSlider(Context context) {
        super(context);

        if (isInEditMode()){
            setupEditMode();
        } else {
            setupLayout();
        }
    }

    public AlbumArtSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()){
            setupEditMode();
        } else {
            setupLayout();
        }
    }

    public AlbumArtSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()){
            setupEditMode();
        } else {
            setupLayout();
        }
    }

    private void setupEditMode() {}

    private void setupLayout(){
        setLayoutManager(new SnappyLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        addOnScrollListener(scrollListener);
    }

    @Override
    protected void onAttachedToWindow() {
        if (isInEditMode())return;

        super.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Replaces the standard fling: the velocity only picks a target page, reached with the
        // superclass's smooth scroll, and returning true marks the fling as handled.
        settling = true;
        position = ((SnappyLinearLayoutManager)getLayoutManager()).findSnapPositionForFling(velocityX, velocityY);
        super.smoothScrollToPosition(position);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (isInEditMode()) return;

        // Keeps the view square by copying the laid-out width into the layout height. A changed
        // height is laid out again once this pass has ended.
        if (getLayoutParams().height != getWidth()) {
            getLayoutParams().height = getWidth();
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private float downX, downY;
    private long downTime;
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        //Send first down to Parent behavior
        if (e.getAction() == MotionEvent.ACTION_DOWN) {

            downX = e.getX();
            downY = e.getY();
            downTime = System.currentTimeMillis();
            if (((MyApplication) getContext().getApplicationContext()).getSettings().getBoolean("LongPressTagedit")) {
               longPressPending = true;

                handler.removeCallbacks(longPressRunnable);

                handler.postDelayed(longPressRunnable, 750);
            }
            // Every down goes to the root CoordinatorLayout so the vertical moves forwarded below
            // continue a gesture it has seen start.
            CoordinatorLayout layout = (CoordinatorLayout) getRootView().findViewById(R.id.rootCoordinatorLayout);
            layout.onTouchEvent(e);
        }

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // touchSlop stays 0 with SwipeToSkip on; with it off, the move is rebuilt with x at
            // downX and the slop is densityDpi / 2.5, e.g. 420 dpi gives 168 px.
            int touchSlop = 0;
            if (!((MyApplication) getContext().getApplicationContext()).getSettings().getBoolean("SwipeToSkip")) {
                //Keep x at the down position, so the slider itself does not scroll
                e = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), e.getAction(), downX, e.getY(), e.getMetaState());
                touchSlop = (int)(getResources().getDisplayMetrics().densityDpi /2.5f);
            }
            //Cancel long press when dragging
            float diffX =  Math.abs(downX - e.getX());
            float diffY =  Math.abs(downY - e.getY());
            // A move past 3 dp sideways or 2 dp vertically cancels the pending long press; with
            // SwipeToSkip off diffX is always 0 here, so only vertical motion counts.
            if (diffX > (3*getResources().getDisplayMetrics().density)||diffY > (2*getResources().getDisplayMetrics().density)) {
                longPressPending = false;
            }

            // Forwards only mostly vertical moves: diffY must exceed diffX plus the slop and also
            // 2 dp, e.g. with SwipeToSkip off at 420 dpi the drag must pass 168 px.
            if (diffY > diffX + touchSlop &&diffY > (2*getResources().getDisplayMetrics().density)) {
                CoordinatorLayout layout = (CoordinatorLayout) getRootView().findViewById(R.id.rootCoordinatorLayout);
                layout.onTouchEvent(e);
            }
        }

        //Click on ACTION_UP if long press is not executed and user was not swiping
        if(e.getAction() == MotionEvent.ACTION_UP){
            longPressPending = false;
            float diffX =  Math.abs(downX - e.getX());
            float diffY =  Math.abs(downY - e.getY());
            // A tap stays within 2.5 dp of the down on both axes and lasts under 650 ms; it clicks
            // and returns before the superclass sees the up, so no snap follows.
            if (diffY < (2.5f*getResources().getDisplayMetrics().density) && diffX < (2.5f*getResources().getDisplayMetrics().density)){

                longPressPending = false;
                if (System.currentTimeMillis() < downTime + 650) {
                    performClick();
                    return false;
                }
            }
        }

        //Default behavior
        boolean retVal =  super.onTouchEvent(e);

        RecyclerView.LayoutManager layoutManager = getLayoutManager();

        //Snap on finger up and scroll state is idle
        if ((e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) && getScrollState() ==  RecyclerView.SCROLL_STATE_IDLE) {
            longPressPending = false;
            settling = true;
            position = ((SnappyLinearLayoutManager) layoutManager).getSnapPosition();
            smoothScrollToPosition(position);
        }

        return retVal;
    }

    @Override
    public void scrollToPosition(int newPosition){
        // A request for the current position is ignored unless settling is set; every call that
        // passes clears settling.
        if(position != newPosition || settling) {
            position = newPosition;
            settling = false;
            super.scrollToPosition(newPosition);
        }

    }

    @Override
    public void smoothScrollToPosition(int newPosition) {
        // Jumps of more than 5 pages go through scrollToPosition with settling set so they are not
        // ignored; a neighbour page, when not settling, scrolls by one view width; anything else
        // clears settling and uses the layout manager's scroller. Example: from page 3, target 4
        // gives smoothScrollBy(width, 0) and target 10 an instant jump.
        if ((position == newPosition && !settling))return;

        if (newPosition > position +5 || newPosition < position -5){
            settling = true;
            scrollToPosition(newPosition);
            return;
        }

        if (newPosition-1 == position && !settling){

            position = newPosition;
            smoothScrollBy(getMeasuredWidth(), 0);
            return;
        }

        if (newPosition+1 == position && !settling){

            position = newPosition;
            smoothScrollBy(-getMeasuredWidth(), 0);
        } else {
            position = newPosition;
            settling = false;
            super.smoothScrollToPosition(newPosition);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        position = 0;
        super.setAdapter(adapter);
    }

    public class SnappyLinearLayoutManager extends LinearLayoutManager {

        private int extraLayoutSpace = -1;
        /**
         * Ratio of the logarithms of 0.78 and 0.9, about 2.36; getFlingDistance uses it in the
         * exponent factor d / (d - 1), about 1.74.
         */
        private float decelerationRate = (float) (Math.log(0.78) / Math.log(0.9));
        private double physicalCoefficient;

        public SnappyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);

            initPhysics(context);
        }

        /**
         * Lays out 600 px beyond the visible area unless extraLayoutSpace is positive.
         */
        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            if (extraLayoutSpace > 0) {
                return extraLayoutSpace;
            }

            return 600;
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                           int position) {
           // Brings the target's start edge to the RecyclerView's start edge, so a full-width page
           // lines up exactly.
           LinearSmoothScroller linearSmoothScroller =
                    new LinearSmoothScroller(recyclerView.getContext()) {
                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition) {
                            return SnappyLinearLayoutManager.this
                                    .computeScrollVectorForPosition(targetPosition);
                       }

                        //Align the start of the target view with the start of the RecyclerView
                        @Override
                        protected int getHorizontalSnapPreference() {
                            return SNAP_TO_START;
                        }

                        //Align the top of the target view with the top of the RecyclerView
                        @Override
                        protected int getVerticalSnapPreference() {
                            return SNAP_TO_START;
                       }
                   };

            // A target the scroller rejects throws IllegalArgumentException, which is swallowed,
            // so the call then does nothing.
            try {
                linearSmoothScroller.setTargetPosition(position);

                startSmoothScroll(linearSmoothScroller);

            } catch (IllegalArgumentException e){}
        }

        /**
         * Zero velocity gives log(0), negative infinity, so getFlingDistance then returns 0.
         */
        private double getSplineTime(double velocity){
            return Math.log(INFLEXION*Math.abs(velocity) / (ViewConfiguration.getScrollFriction()*physicalCoefficient));
        }

        private double getFlingDistance(double velocity){
            final double t = getSplineTime(velocity);

            final double decelerationRate = this.decelerationRate;

            // Computes friction * physicalCoefficient * exp(d / (d - 1) * t), which grows with the
            // fling speed.
            return ViewConfiguration.getScrollFriction() * physicalCoefficient
                    *Math.exp((decelerationRate/(decelerationRate-1.0))*t);
        }

        /**
         * Example with view and child width 1000, first child page 3 at x -100, distance capped at
         * 1000: forward gives end 900 and (int)(0.9 + 3 + 1) = 4; backward gives end -1100 and
         * backPosition (int)(3 - 1.1 + 2) = 3, which is not above 3, and x -100 is above -1000, so
         * page 3 stays.
         */
        private int computeSnapPosition(int velocity, int x, int width, int suggestedPosition) {
            double distance = getFlingDistance(velocity);

            //Prevent swiping right on first page
            if (AlbumArtSlider.this.position == 0 && velocity < 0)return 0;

            //Scroll only one page
            if (distance >= AlbumArtSlider.this.getWidth()){
                distance = AlbumArtSlider.this.getWidth();
            }


            final double endPosition = x + ((velocity > 0) ? distance : -distance);

            if (velocity < 0) {
                int backPosition = (int)Math.max(suggestedPosition + (endPosition/width) + 2, 0);

                //Keep the current view when going back would not move and "arrive" in view
                if (suggestedPosition != 0 && backPosition <= suggestedPosition) {
                    // At x of minus the view width or less the first child is fully off screen, so
                    // the page after it is used.
                    if (x <= -AlbumArtSlider.this.getWidth())suggestedPosition++;
                } else {
                    suggestedPosition = backPosition;
                }

                //Fix going back on first page
                if (suggestedPosition == 0 && AlbumArtSlider.this.position == 2)suggestedPosition = 1;
            } else {
                suggestedPosition = (int) (endPosition/width + suggestedPosition + 1);
            }

            return suggestedPosition;
        }

        private static final double INFLEXION=0.23000000417232513;

        private void initPhysics(Context context){
            physicalCoefficient = context.getResources().getDisplayMetrics().density * 386.0885886511961 * 160.0 * 0.86;
        }

        public int findSnapPositionForFling(int velocityX, int velocityY){
            final int childCount = getChildCount();

            if (childCount == 0)return 0;

            if (getOrientation() == LinearLayoutManager.HORIZONTAL){
                return computeSnapPosition(velocityX, getChildAt(0).getLeft(), getChildAt(0).getWidth(), getPosition(getChildAt(0)));
            } else {
                return computeSnapPosition(velocityY, getChildAt(0).getTop(), getChildAt(0).getHeight(), getPosition(getChildAt(0)));
            }
        }

        public int getSnapPosition(){
            final int childCount = getChildCount();

            if (childCount == 0)return 0;

            final View child = getChildAt(0);
            int suggestedPosition = getPosition(child);

            if (getOrientation() == LinearLayoutManager.HORIZONTAL){
                // Advances when the first child is more than a quarter off screen, e.g. width 1000
                // and left -300: 300 > 250 picks the next page, while left -200 keeps this one.
                if (Math.abs(child.getLeft()) > child.getMeasuredWidth() / 4)return suggestedPosition + 1;
            } else {
                if (Math.abs(child.getTop()) > child.getMeasuredWidth() / 4)return suggestedPosition + 1;
            }

            return suggestedPosition;
        }
    }

    public interface SwipeListener {
        void onSwipe(int position);
    }
}
