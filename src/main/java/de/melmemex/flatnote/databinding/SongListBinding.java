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
import android.widget.ImageView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.SongListActivity;

/**
 * Holds the song list screen's collapsing app bar with the album art, toolbar and artist line; the
 * list goes into its container by id. The SongListActivity variable is stored but bound to
 * nothing, so a rebind only resets the dirty flags.
 */
public class SongListBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @Nullable
    private SongListActivity songListActivity;
    private long mDirtyFlags = -1L;
    @NonNull
    public final AppBarLayout appBar;
    @NonNull
    public final ImageView albumArt;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final TextView artistText;
    @NonNull
    private final CoordinatorLayout rootLayout;

    static {
        sViewsWithIds.put(R.id.appbar, 1);
        sViewsWithIds.put(R.id.albumArt, 2);
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.artistText, 4);
    }

    public SongListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 5 slots means the highest index, 4, plus one. Slot 0 is the root found by its tag
        // "layout/activity_song_list_0", and slots 1–4 come from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.appBar = (AppBarLayout) bindings[1];
        this.albumArt = (ImageView) bindings[2];
        this.toolbar = (Toolbar) bindings[3];
        this.artistText = (TextView) bindings[4];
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
        // Only id 2 is accepted, and it must carry a SongListActivity or null.
        if (2 == variableId) {
            setSongListActivity((SongListActivity) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setSongListActivity(@Nullable SongListActivity songListActivity) {
        // Stores the reference without marking anything dirty or scheduling a rebind.
        this.songListActivity = songListActivity;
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
