// Stand-in for the material-intro library: the binding of its intro screen, mi_activity_intro.
package com.heinrichreimersoftware.materialintro.b;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.melmemex.flatnote.R;

/**
 * Holds the intro screen's views: the slide pager and the back and next buttons. It has no
 * variables, so a rebind only resets the dirty flags.
 */
public class a extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;
    @NonNull
    public final ViewPager pager;
    @NonNull
    public final Button buttonBack;
    @NonNull
    public final Button buttonNext;

    static {
        sViewsWithIds.put(R.id.mi_pager, 1);
        sViewsWithIds.put(R.id.mi_button_back, 2);
        sViewsWithIds.put(R.id.mi_button_next, 3);
    }

    public a(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.pager = (ViewPager) bindings[1];
        this.buttonBack = (Button) bindings[2];
        this.buttonNext = (Button) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
