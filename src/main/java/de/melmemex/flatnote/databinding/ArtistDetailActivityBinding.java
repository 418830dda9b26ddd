/*
 * Holds the views of the artist detail layout in public fields so the activity can set them up
 * directly. The constructor maps the tree into ten slots, with the root at 0 and nine views found
 * by resource id, then calls invalidateAll. No expressions or listeners are bound: executeBindings
 * only takes and clears the dirty flags, and the ArtistDetailActivity variable is stored without
 * marking anything dirty.
 */
package de.melmemex.flatnote.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.ArtistDetailActivity;

public class ArtistDetailActivityBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final android.util.SparseIntArray viewIdMap;
    static {
        includedLayouts = null;
        viewIdMap = new android.util.SparseIntArray();
        // Slot numbers here are the indexes the constructor reads. For example,
        // R.id.imageView_toolbarArtistImage is slot 3, which becomes artistImage.
        viewIdMap.put(R.id.appbar, 1);
        viewIdMap.put(R.id.collapsingToolbar, 2);
        viewIdMap.put(R.id.imageView_toolbarArtistImage, 3);
        viewIdMap.put(R.id.appbarDarkener, 4);
        viewIdMap.put(R.id.appbarDarkenerTwo, 5);
        viewIdMap.put(R.id.textView_artistName, 6);
        viewIdMap.put(R.id.tabs, 7);
        viewIdMap.put(R.id.toolbar, 8);
        viewIdMap.put(R.id.container, 9);
    }
    // views
    @NonNull
    public final android.support.design.widget.AppBarLayout appBar;
    @NonNull
    public final android.widget.FrameLayout appbarDarkener;
    @NonNull
    public final android.widget.FrameLayout appbarDarkenerTwo;
    @NonNull
    public final android.support.design.widget.CollapsingToolbarLayout collapsingToolbar;
    @NonNull
    public final android.support.v4.view.ViewPager container;
    @NonNull
    public final android.widget.ImageView artistImage;
    @NonNull
    public final android.support.design.widget.TabLayout tabs;
    @NonNull
    public final android.widget.TextView artistName;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    // variables
    @Nullable
    private ArtistDetailActivity activity;

    @NonNull
    private final android.support.design.widget.CoordinatorLayout rootLayout;
    // dirty flags of pending bindings
    private long dirtyFlags = -1;

    /**
     * Only stores the reference; it sets no flag and requests no rebind.
     */
    public void setActivity(@Nullable ArtistDetailActivity activity) {
        this.activity = activity;
    }


    /**
     * Takes and clears the flags under the lock and binds nothing, so hasPendingBindings is false
     * afterwards until invalidateAll runs again.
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

    /**
     * The 0 passed to super means no observed fields, which is why onFieldChange always returns
     * false.
     */
    public ArtistDetailActivityBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {

        super(bindingComponent, root, 0);

        // Ten slots: the root at 0 and the nine mapped ids at 1 to 9.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, includedLayouts, viewIdMap);

        this.appBar = (android.support.design.widget.AppBarLayout) bindings[1];
        this.appbarDarkener = (android.widget.FrameLayout) bindings[4];
        this.appbarDarkenerTwo = (android.widget.FrameLayout) bindings[5];
        this.collapsingToolbar = (android.support.design.widget.CollapsingToolbarLayout) bindings[2];
        this.container = (android.support.v4.view.ViewPager) bindings[9];
        this.artistImage = (android.widget.ImageView) bindings[3];
        this.rootLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.tabs = (android.support.design.widget.TabLayout) bindings[7];
        this.artistName = (android.widget.TextView) bindings[6];
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[8];
        // Records this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        invalidateAll();
    }


    /**
     * Accepts variable id 2 only and returns false for any other id. A value of the wrong type
     * throws ClassCastException at the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            if (2 == variableId) {
            setActivity((ArtistDetailActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

}
