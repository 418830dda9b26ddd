package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lb.recyclerview_fast_scroller.RecyclerViewFastScroller;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.LibraryFragment;
import de.melmemex.flatnote.view.RippleFrame;

/**
 * Holds the folder list: the card that leads one folder up with the folder's name and path, the
 * list with its fast scroller, and the progress bar. The LibraryFragment variable is stored but
 * bound to nothing, so a rebind only resets the dirty flags.
 */
public class DirectoryListBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @Nullable
    private LibraryFragment directoryFragment;
    private long mDirtyFlags = -1L;
    @NonNull
    public final CardView dirUpCard;
    @NonNull
    public final RippleFrame topRippleFrame;
    @NonNull
    public final TextView dirNameText;
    @NonNull
    public final TextView absPathText;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final RecyclerViewFastScroller fastScroller;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    private final FrameLayout rootLayout;

    static {
        sViewsWithIds.put(R.id.cardView_dirUp, 1);
        sViewsWithIds.put(R.id.topRippleFrame, 2);
        sViewsWithIds.put(R.id.textView_dirName, 3);
        sViewsWithIds.put(R.id.textView_absPath, 4);
        sViewsWithIds.put(R.id.recycler, 5);
        sViewsWithIds.put(R.id.fastscroller, 6);
        sViewsWithIds.put(R.id.progressBar, 7);
    }

    public DirectoryListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 8 slots means the highest index, 7, plus one. Slot 0 is the root found by its tag
        // "layout/fragment_library_list_0", and slots 1–7 come from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.dirUpCard = (CardView) bindings[1];
        this.topRippleFrame = (RippleFrame) bindings[2];
        this.dirNameText = (TextView) bindings[3];
        this.absPathText = (TextView) bindings[4];
        this.recycler = (RecyclerView) bindings[5];
        this.fastScroller = (RecyclerViewFastScroller) bindings[6];
        this.progressBar = (ProgressBar) bindings[7];
        this.rootLayout = (FrameLayout) bindings[0];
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
        // Only id 2 is accepted, and it must carry a LibraryFragment or null.
        if (2 == variableId) {
            setDirectoryFragment((LibraryFragment) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setDirectoryFragment(@Nullable LibraryFragment directoryFragment) {
        // Stores the reference without marking anything dirty or scheduling a rebind.
        this.directoryFragment = directoryFragment;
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
