/*
 * Holds typed references to a layout whose FrameLayout root contains a RecyclerView and a fast
 * scroller. The constructor resolves these views once by slot index. A fragment can be attached
 * through setVariable or setFragment, but executeBindings does nothing beyond clearing the dirty
 * flags.
 */
package de.melmemex.flatnote.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import de.melmemex.flatnote.R;

public class FragmentPlayListPickSongsBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Maps view ids that have no binding expression to their slot in the array that mapBindings
     * returns. Slot 0 is taken by the root, so the slot count passed in the constructor is 3.
     */
    private static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();
    static {
        viewIdMap.put(R.id.recycler, 1);
        viewIdMap.put(R.id.fastscroller, 2);
    }
    // views
    @NonNull
    public final com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller fastScroller;
    @NonNull
    private final android.widget.FrameLayout container;
    @NonNull
    public final android.support.v7.widget.RecyclerView recyclerView;
    // variables
    private de.melmemex.flatnote.fragment.PlaylistPickSongsFragment fragment;

    public FragmentPlayListPickSongsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The array has 3 slots: 0 is the root FrameLayout, 1 the recycler and 2 the fast
        // scroller, as placed by viewIdMap. The casts below depend on this slot order.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, includedLayouts, viewIdMap);
        this.fastScroller = (com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller) bindings[2];
        this.container = (android.widget.FrameLayout) bindings[0];
        this.container.setTag(null);
        this.recyclerView = (android.support.v7.widget.RecyclerView) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 requests a full rebind, and hasPendingBindings reports true until
                // executeBindings zeroes the flags.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Id 2 is the fragment variable. Any other id returns false, which tells the caller the
        // variable was not accepted.
        if (2 == variableId) {
            setFragment((de.melmemex.flatnote.fragment.PlaylistPickSongsFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFragment(@Nullable de.melmemex.flatnote.fragment.PlaylistPickSongsFragment fragment) {
        // Only stores the reference: no dirty bit is set and no rebind is requested.
        this.fragment = fragment;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and zeroed under the lock, so an invalidateAll arriving after
            // this point is kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
