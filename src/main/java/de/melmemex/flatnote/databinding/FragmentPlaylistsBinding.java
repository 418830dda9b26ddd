/*
 * Holds references to the playlists screen's RecyclerView and fast scroller, mapped from the
 * inflated view tree into three slots with slot 0 as the root layout. Construction casts the
 * slots, clears the root's tag, attaches this binding to the root, and schedules a first pass.
 * After that, the synchronized dirty-flag word reports pending work until executeBindings resets
 * it. setFragment stores the fragment without touching those flags.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.PlaylistsFragment;

public class FragmentPlaylistsBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @Nullable
    private PlaylistsFragment fragment;
    /**
     * Starts with every bit set; the constructor's invalidateAll narrows it to 0x2, and
     * executeBindings drops it to 0.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    public final RecyclerViewFastScroller fastScroller;
    @NonNull
    private final FrameLayout rootLayout;
    @NonNull
    public final RecyclerView recyclerView;

    static {
        // Here fastscroller takes slot 2, where FragmentPlaylistContentBinding gives it slot 3;
        // slot numbers belong to each layout and must match the casts below.
        sViewsWithIds.put(R.id.recycler, 1);
        sViewsWithIds.put(R.id.fastscroller, 2);
    }

    public FragmentPlaylistsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Three slots: the root plus the two ids above.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.fastScroller = (RecyclerViewFastScroller) bindings[2];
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
        // Id 2 is the only accepted variable, and a wrong type under that id throws
        // ClassCastException; every other id returns false.
        if (2 == variableId) {
            setFragment((PlaylistsFragment) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setFragment(@Nullable PlaylistsFragment fragment) {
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
            // The flags are copied and zeroed under the same lock that invalidateAll uses, so a
            // request made during this pass is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
