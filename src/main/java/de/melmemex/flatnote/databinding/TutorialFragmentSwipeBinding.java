/*
 * Maps the swipe tutorial layout into four slots, the root LinearLayout at 0 and three views by
 * resource id, and exposes them as fields. Nothing is bound to expressions or listeners, so
 * executeBindings only clears the dirty flags, and setFragment only stores the reference.
 */
package de.melmemex.flatnote.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.SwipeTutorialFragment;

/**
 * Binding for the swipe tutorial layout. It exposes two images and a label, and can hold a
 * SwipeTutorialFragment variable.
 */
public class TutorialFragmentSwipeBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final android.util.SparseIntArray viewIdMap;
    static {
        includedLayouts = null;
        viewIdMap = new android.util.SparseIntArray();
        // R.id.imageView_slr at slot 1 becomes slrImage, R.id.imageView_sd at slot 2 becomes
        // sdImage, and R.id.textView22 at slot 3 becomes label.
        viewIdMap.put(R.id.imageView_slr, 1);
        viewIdMap.put(R.id.imageView_sd, 2);
        viewIdMap.put(R.id.textView22, 3);
    }
    // views
    @NonNull
    public final android.widget.ImageView sdImage;
    @NonNull
    public final android.widget.ImageView slrImage;
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    @NonNull
    public final android.widget.TextView label;
    // variables
    @Nullable
    private SwipeTutorialFragment fragment;

    // dirty flags of pending bindings
    private long dirtyFlags = -1;

    public void setFragment(@Nullable SwipeTutorialFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Takes and clears the flags in one locked step; no view is changed.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

    /**
     * Replaces the flags with 0x2 and requests a rebind, which only clears them again.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {

        return false;
    }

    public TutorialFragmentSwipeBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {

        super(bindingComponent, root, 0);

        // Four slots: the root at 0 plus three mapped views. The count must be one more than the
        // highest slot in viewIdMap.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, includedLayouts, viewIdMap);

        this.sdImage = (android.widget.ImageView) bindings[2];
        this.slrImage = (android.widget.ImageView) bindings[1];
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.label = (android.widget.TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }


    /**
     * Accepts variable id 2 only; any other id returns false. A value that is not a
     * SwipeTutorialFragment throws ClassCastException at the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            if (2 == variableId) {
            setFragment((SwipeTutorialFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

}
