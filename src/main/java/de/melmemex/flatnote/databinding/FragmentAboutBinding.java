/*
 * Holds typed references to the about screen's views, which are found once at construction by
 * mapping the inflated view tree against a fixed id-to-slot table. The static block fills that
 * table. The constructor asks mapBindings for eight slots, casts each slot to its field, and then
 * calls invalidateAll to schedule a first binding pass. A dirty-flag word, guarded by
 * synchronizing on the binding, is what hasPendingBindings reports and what executeBindings
 * clears. setFragment only stores the fragment and leaves those flags alone.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.AboutFragment;
import de.melmemex.flatnote.view.RippleFrame;

public class FragmentAboutBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final LinearLayout listContainer;
    @NonNull
    private final FrameLayout rootLayout;
    @NonNull
    public final RippleFrame rippleCommunity;
    @NonNull
    public final RippleFrame rippleDev;
    @NonNull
    public final RippleFrame rippleLicenses;
    @NonNull
    public final RippleFrame rippleTranslate;
    @NonNull
    public final RippleFrame rippleVersion;
    @NonNull
    public final ScrollView scrollView;
    @Nullable
    private AboutFragment fragment;
    /**
     * Starts with every bit set, so a pass is pending from the start; the constructor's
     * invalidateAll narrows it to 0x2, and executeBindings drops it to 0.
     */
    private long mDirtyFlags = -1L;

    static {
        // Each slot number indexes the array that mapBindings returns and must match a cast in the
        // constructor; for example, R.id.rippleFrame_licenses maps to 7, and bindings[7] becomes
        // rippleLicenses. Slot 0 is kept for the root.
        sViewsWithIds.put(R.id.scrollView, 1);
        sViewsWithIds.put(R.id.listContainer, 2);
        sViewsWithIds.put(R.id.rippleFrame_version, 3);
        sViewsWithIds.put(R.id.rippleFrame_dev, 4);
        sViewsWithIds.put(R.id.rippleFrame_communitry, 5);
        sViewsWithIds.put(R.id.rippleFrame_translate, 6);
        sViewsWithIds.put(R.id.rippleFrame_licenses, 7);
    }

    public FragmentAboutBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count of 8 has to be one more than the highest slot in sViewsWithIds, which is 7, so
        // that every mapped view has a place in the array.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.listContainer = (LinearLayout) bindings[2];
        this.rootLayout = (FrameLayout) bindings[0];
        // The root is found as slot 0 through its layout tag; that tag is cleared before
        // setRootTag attaches this binding to the root.
        this.rootLayout.setTag(null);
        this.rippleCommunity = (RippleFrame) bindings[5];
        this.rippleDev = (RippleFrame) bindings[4];
        this.rippleLicenses = (RippleFrame) bindings[7];
        this.rippleTranslate = (RippleFrame) bindings[6];
        this.rippleVersion = (RippleFrame) bindings[3];
        this.scrollView = (ScrollView) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns 0x2 rather than ORing it in; with no bound variables, any non-zero value
            // only means that a pass is pending.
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
        // Only variable id 2 is accepted, and an object of another type under that id throws
        // ClassCastException in the cast; every other id returns false, so the caller can tell the
        // variable was not taken.
        if (2 == variableId) {
            setFragment((AboutFragment) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setFragment(@Nullable AboutFragment fragment) {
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
            // request that arrives during this pass sets them again instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
