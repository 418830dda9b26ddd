// Stand-in for the material-intro library: the binding of a simple slide, mi_fragment_simple_slide.
package com.heinrichreimersoftware.materialintro.b;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import de.melmemex.flatnote.R;

/**
 * Holds a simple slide's title and description. The landscape and scrollable variants of the
 * layout carry the same ids, so their bindings (d, f, g) are this class under the mapper's names.
 * It has no variables, so a rebind only resets the dirty flags.
 */
public class c extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;
    @NonNull
    private final View rootLayout;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView description;

    static {
        sViewsWithIds.put(R.id.mi_title, 1);
        sViewsWithIds.put(R.id.mi_description, 2);
    }

    public c(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootLayout = (View) bindings[0];
        this.rootLayout.setTag(null);
        this.title = (TextView) bindings[1];
        this.description = (TextView) bindings[2];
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
