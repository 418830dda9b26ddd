/*
 * Wraps the inflated library screen so its code can reach the views as typed fields. The
 * constructor has mapBindings collect the root and the six views with ids into an array, casts
 * each slot into its field, and then calls invalidateAll. The dirty flags in mDirtyFlags are
 * shared by invalidateAll, hasPendingBindings and executeBindings, always under the lock on this.
 * A rebind copies the flags and clears them, and it sets no view.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.LibraryActivity;

/**
 * Holds the library screen: drawer, app bar with toolbar and tabs, the page view of the library
 * lists and the shuffle button. The LibraryActivity variable is stored but bound to nothing, so a
 * rebind only resets the dirty flags.
 */
public class LibraryActivityBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @Nullable
    private LibraryActivity libraryActivity;
    /**
     * Starts at -1, with all bits set, so the binding counts as pending even before the
     * constructor's invalidateAll replaces it.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    public final DrawerLayout drawerLayout;
    @NonNull
    public final AppBarLayout appBar;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final TabLayout tabs;
    @NonNull
    public final ViewPager viewPager;
    @NonNull
    public final FloatingActionButton fab;
    @NonNull
    private final CoordinatorLayout rootLayout;

    static {
        sViewsWithIds.put(R.id.drawerLayout, 1);
        sViewsWithIds.put(R.id.appbar, 2);
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.tabs, 4);
        sViewsWithIds.put(R.id.viewPager, 5);
        sViewsWithIds.put(R.id.fab, 6);
    }

    public LibraryActivityBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 7 slots means the highest index, 6, plus one. Slot 0 is the root found by its tag
        // "layout/activity_library_0", and slots 1–6 come from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.drawerLayout = (DrawerLayout) bindings[1];
        this.appBar = (AppBarLayout) bindings[2];
        this.toolbar = (Toolbar) bindings[3];
        this.tabs = (TabLayout) bindings[4];
        this.viewPager = (ViewPager) bindings[5];
        this.fab = (FloatingActionButton) bindings[6];
        this.rootLayout = (CoordinatorLayout) bindings[0];
        // The root was found by its layout tag; clearing that tag before setRootTag leaves the
        // root tagged with this binding instead.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and asks for a rebind, so a first executeBindings runs and
        // brings the flags back to 0.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // hasPendingBindings counts any nonzero value as pending; only executeBindings writes
            // 0.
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
        // A false result tells the caller that this layout has no variable with that id.
        boolean variableSet = true;
        // Only id 2 is accepted, and it must carry a LibraryActivity or null.
        if (2 == variableId) {
            setLibraryActivity((LibraryActivity) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setLibraryActivity(@Nullable LibraryActivity libraryActivity) {
        // Only stores the value; nothing is marked dirty and no rebind is requested, because no
        // view reads it.
        this.libraryActivity = libraryActivity;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The super constructor was given 0 observable fields, so a field change never requests a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing in one locked step keeps an invalidateAll on another thread from
        // landing between them.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
