/*
 * Holds references to a playlist screen's list, fast scroller and shuffle-play button, found by
 * mapping the inflated view tree into four slots with slot 0 as the root layout. The constructor
 * casts each slot to its field, clears the root's tag, attaches this binding to the root, and
 * schedules a first pass with invalidateAll. The dirty-flag word is read and written only under
 * the binding's lock; it drives hasPendingBindings and is cleared by executeBindings. setFragment
 * only stores the fragment reference.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.PlaylistFragment;

public class FragmentPlaylistContentBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final FloatingActionButton fabShufflePlay;
    @NonNull
    public final RecyclerViewFastScroller fastScroller;
    @NonNull
    private final FrameLayout rootLayout;
    @NonNull
    public final RecyclerView recyclerView;
    @Nullable
    private PlaylistFragment fragment;
    /**
     * Starts with every bit set; the constructor's invalidateAll narrows it to 0x2.
     */
    private long mDirtyFlags = -1L;

    static {
        // Each slot number must match the bindings index cast in the constructor; for example,
        // slot 2 becomes fabShufflePlay.
        sViewsWithIds.put(R.id.recycler, 1);
        sViewsWithIds.put(R.id.fab_shufflePlay, 2);
        sViewsWithIds.put(R.id.fastscroller, 3);
    }

    public FragmentPlaylistContentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Four slots: 0 for the root and 1 to 3 from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.fabShufflePlay = (FloatingActionButton) bindings[2];
        this.fastScroller = (RecyclerViewFastScroller) bindings[3];
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.recyclerView = (RecyclerView) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Id 2 is the only accepted variable, and an object of another type under that id throws
        // ClassCastException; every other id returns false.
        if (2 == variableId) {
            setFragment((PlaylistFragment) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setFragment(@Nullable PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Zeroing the flags under the lock leaves hasPendingBindings returning false until the
            // next invalidateAll.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
