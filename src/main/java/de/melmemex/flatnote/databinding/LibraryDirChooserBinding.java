package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.LibraryDirChooserActivity;
import de.melmemex.flatnote.view.RippleFrame;

/**
 * Holds the library folder chooser: app bar, toolbar, the reconnect and select-everything rows and
 * the list the folder rows are added to. The LibraryDirChooserActivity variable is stored but
 * bound to nothing, so a rebind only resets the dirty flags.
 */
public class LibraryDirChooserBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @Nullable
    private LibraryDirChooserActivity libraryDirChooserActivity;
    private long mDirtyFlags = -1L;
    @NonNull
    public final AppBarLayout appBar;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final RippleFrame reconnectFrame;
    @NonNull
    public final RippleFrame selectEverythingFrame;
    @NonNull
    public final LinearLayout linearLayout;
    @NonNull
    private final CoordinatorLayout rootLayout;

    static {
        sViewsWithIds.put(R.id.appbar, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.reconnectFrame, 3);
        sViewsWithIds.put(R.id.selectEverythingFrame, 4);
        sViewsWithIds.put(R.id.linearLayout, 5);
    }

    public LibraryDirChooserBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 6 slots means the highest index, 5, plus one. Slot 0 is the root found by its tag
        // "layout/activity_library_dir_chooser_0", and slots 1–5 come from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.appBar = (AppBarLayout) bindings[1];
        this.toolbar = (Toolbar) bindings[2];
        this.reconnectFrame = (RippleFrame) bindings[3];
        this.selectEverythingFrame = (RippleFrame) bindings[4];
        this.linearLayout = (LinearLayout) bindings[5];
        this.rootLayout = (CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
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
        // Only id 2 is accepted, and it must carry a LibraryDirChooserActivity or null.
        if (2 == variableId) {
            setLibraryDirChooserActivity((LibraryDirChooserActivity) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setLibraryDirChooserActivity(@Nullable LibraryDirChooserActivity libraryDirChooserActivity) {
        // Stores the reference without marking anything dirty or scheduling a rebind.
        this.libraryDirChooserActivity = libraryDirChooserActivity;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
