// Stand-in for the lb RecyclerViewFastScroller library: a handle beside a RecyclerView that
// scrolls it when dragged, with a bubble showing the adapter's text for the position.
package com.lb.recyclerview_fast_scroller;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays out a bubble and a handle side by side (setViewsToUse) and moves them up and down with the
 * attached list (setRecyclerView). Dragging the handle scrolls the list to the item at that
 * height; while dragging, the bubble shows the text that an adapter implementing {@link a} gives
 * for the item. Touches left of the handle go through to the list.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /** An adapter that gives the bubble text for a position. */
    public interface a {
        String a(int position);
    }

    private RecyclerView recyclerView;
    private TextView bubble;
    private View handle;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (!dragging) {
                moveTo(listProportion());
            }
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setRecyclerView(@NonNull RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /** Inflates the layout into this view; bubbleId must name a TextView in it. */
    public void setViewsToUse(@LayoutRes int layout, @IdRes int bubbleId, @IdRes int handleId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layout, this, true);
        bubble = findViewById(bubbleId);
        handle = findViewById(handleId);
        bubble.setVisibility(INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!dragging) {
            moveTo(listProportion());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < handle.getX()) {
                    return false;
                }
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                drag(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    drag(event.getY());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                bubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void drag(float y) {
        float proportion = getHeight() > 0 ? Math.max(0f, Math.min(1f, y / getHeight())) : 0f;
        moveTo(proportion);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.min(count - 1, (int) (proportion * count));
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (adapter instanceof a) {
            bubble.setText(((a) adapter).a(position));
            bubble.setVisibility(VISIBLE);
        }
    }

    /** How far down the list is scrolled, 0 (top) to 1 (bottom). */
    private float listProportion() {
        if (recyclerView == null) {
            return 0f;
        }
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        return range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
    }

    /** Puts the handle at the proportion of this view's height and the bubble's foot at its middle. */
    private void moveTo(float proportion) {
        if (handle == null) {
            return;
        }
        float handleY = proportion * (getHeight() - handle.getHeight());
        handle.setY(handleY);
        float bubbleY = handleY + handle.getHeight() / 2f - bubble.getHeight();
        bubble.setY(Math.max(0f, Math.min(getHeight() - bubble.getHeight(), bubbleY)));
    }
}
