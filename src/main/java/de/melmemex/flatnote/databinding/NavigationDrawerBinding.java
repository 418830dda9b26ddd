/*
 * Resolves the 31 views of the navigation drawer layout into fields by slot, then wires each menu
 * RippleFrame to an OnClickListener callback that routes back into _internalCallbackOnClick.
 * Rebinding is driven by mDirtyFlags. invalidateAll sets the full-rebind bit 0x2 and setFragment
 * sets bit 0x1. executeBindings attaches the listeners only when 0x2 was set. The fragment is read
 * again on every click, so replacing it needs no new listeners, and a click while no fragment is
 * set does nothing.
 */
package de.melmemex.flatnote.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.view.RippleFrame;

/**
 * Binds the navigation drawer layout. Each of the nine menu items gets a click listener that
 * forwards to the matching navigation method of the bound fragment, which is looked up at
 * click time.
 */
public class NavigationDrawerBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Lists only the views without click bindings, in slots 10 to 30. The root and the nine menu
     * items are not in this map; the constructor's casts show they occupy slots 0 to 9.
     */
    private static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();
    static {
        viewIdMap.put(R.id.scrollView, 10);
        viewIdMap.put(R.id.buttonContainer, 11);
        viewIdMap.put(R.id.imageView4, 12);
        viewIdMap.put(R.id.textView7, 13);
        viewIdMap.put(R.id.imageView5, 14);
        viewIdMap.put(R.id.textView9, 15);
        viewIdMap.put(R.id.imageView6, 16);
        viewIdMap.put(R.id.textView10, 17);
        viewIdMap.put(R.id.imageView7, 18);
        viewIdMap.put(R.id.textView11, 19);
        viewIdMap.put(R.id.imageView8, 20);
        viewIdMap.put(R.id.textView12, 21);
        viewIdMap.put(R.id.imageView329, 22);
        viewIdMap.put(R.id.textView1343, 23);
        viewIdMap.put(R.id.imageView9, 24);
        viewIdMap.put(R.id.textView13, 25);
        viewIdMap.put(R.id.imageView10, 26);
        viewIdMap.put(R.id.textView14, 27);
        viewIdMap.put(R.id.cardView_settings, 28);
        viewIdMap.put(R.id.imageView3, 29);
        viewIdMap.put(R.id.textView8, 30);
    }
    // views
    @NonNull
    public final LinearLayout buttonContainer;
    @NonNull
    public final CardView settingsCard;
    @NonNull
    public final FrameLayout container;
    @NonNull
    public final ImageView imageView10;
    @NonNull
    public final ImageView imageView3;
    @NonNull
    public final ImageView imageView329;
    @NonNull
    public final ImageView imageView4;
    @NonNull
    public final ImageView imageView5;
    @NonNull
    public final ImageView imageView6;
    @NonNull
    public final ImageView imageView7;
    @NonNull
    public final ImageView imageView8;
    @NonNull
    public final ImageView imageView9;
    @NonNull
    public final RippleFrame albumsItem;
    @NonNull
    public final RippleFrame artistsItem;
    @NonNull
    public final RippleFrame libraryItem;
    @NonNull
    public final RippleFrame directoriesItem;
    @NonNull
    public final RippleFrame playlistsItem;
    @NonNull
    public final RippleFrame queueItem;
    @NonNull
    public final RippleFrame songsItem;
    @NonNull
    public final RippleFrame playerItem;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final RippleFrame settingsItem;
    @NonNull
    public final TextView textView10;
    @NonNull
    public final TextView textView11;
    @NonNull
    public final TextView textView12;
    @NonNull
    public final TextView textView13;
    @NonNull
    public final TextView textView1343;
    @NonNull
    public final TextView textView14;
    @NonNull
    public final TextView textView7;
    @NonNull
    public final TextView textView8;
    @NonNull
    public final TextView textView9;
    // variables
    private de.melmemex.flatnote.fragment.NavigationDrawerFragment fragment;
    // listeners
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback9;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback8;
    private final android.view.View.OnClickListener mCallback7;
    private final android.view.View.OnClickListener mCallback6;
    private final android.view.View.OnClickListener mCallback5;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback3;

    public NavigationDrawerBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 31 is the slot count: indices 0 to 30, where 30 is the highest slot in viewIdMap. A view
        // added to the map at a higher slot would need this count raised.
        final Object[] bindings = mapBindings(bindingComponent, root, 31, includedLayouts, viewIdMap);
        this.buttonContainer = (android.widget.LinearLayout) bindings[11];
        this.settingsCard = (android.support.v7.widget.CardView) bindings[28];
        this.container = (android.widget.FrameLayout) bindings[0];
        // Only the root and the nine menu items have their tag reset to null after being read. The
        // views in slots 10 to 30 keep whatever tag the layout gave them.
        this.container.setTag(null);
        this.imageView10 = (android.widget.ImageView) bindings[26];
        this.imageView3 = (android.widget.ImageView) bindings[29];
        this.imageView329 = (android.widget.ImageView) bindings[22];
        this.imageView4 = (android.widget.ImageView) bindings[12];
        this.imageView5 = (android.widget.ImageView) bindings[14];
        this.imageView6 = (android.widget.ImageView) bindings[16];
        this.imageView7 = (android.widget.ImageView) bindings[18];
        this.imageView8 = (android.widget.ImageView) bindings[20];
        this.imageView9 = (android.widget.ImageView) bindings[24];
        // Menu slots are player 1, library 2, songs 3, albums 4, artists 5, directories 6, queue
        // 7, playlists 8 and settings 9. Reordering these slots breaks the match with the callback
        // ids below.
        this.albumsItem = (de.melmemex.flatnote.view.RippleFrame) bindings[4];
        this.albumsItem.setTag(null);
        this.artistsItem = (de.melmemex.flatnote.view.RippleFrame) bindings[5];
        this.artistsItem.setTag(null);
        this.libraryItem = (de.melmemex.flatnote.view.RippleFrame) bindings[2];
        this.libraryItem.setTag(null);
        this.directoriesItem = (de.melmemex.flatnote.view.RippleFrame) bindings[6];
        this.directoriesItem.setTag(null);
        this.playlistsItem = (de.melmemex.flatnote.view.RippleFrame) bindings[8];
        this.playlistsItem.setTag(null);
        this.queueItem = (de.melmemex.flatnote.view.RippleFrame) bindings[7];
        this.queueItem.setTag(null);
        this.songsItem = (de.melmemex.flatnote.view.RippleFrame) bindings[3];
        this.songsItem.setTag(null);
        this.playerItem = (de.melmemex.flatnote.view.RippleFrame) bindings[1];
        this.playerItem.setTag(null);
        this.scrollView = (android.widget.ScrollView) bindings[10];
        this.settingsItem = (de.melmemex.flatnote.view.RippleFrame) bindings[9];
        this.settingsItem.setTag(null);
        this.textView10 = (android.widget.TextView) bindings[17];
        this.textView11 = (android.widget.TextView) bindings[19];
        this.textView12 = (android.widget.TextView) bindings[21];
        this.textView13 = (android.widget.TextView) bindings[25];
        this.textView1343 = (android.widget.TextView) bindings[23];
        this.textView14 = (android.widget.TextView) bindings[27];
        this.textView7 = (android.widget.TextView) bindings[13];
        this.textView8 = (android.widget.TextView) bindings[30];
        this.textView9 = (android.widget.TextView) bindings[15];
        setRootTag(root);
        // listeners
        mCallback2 = new android.databinding.generated.callback.OnClickListener(this, 2);
        // Each callback's id equals the slot of the menu item it is attached to. For example,
        // playerItem at bindings[1] gets mCallback1. _internalCallbackOnClick switches on that id,
        // so a listener and its switch case must be changed together.
        mCallback9 = new android.databinding.generated.callback.OnClickListener(this, 9);
        mCallback1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        mCallback8 = new android.databinding.generated.callback.OnClickListener(this, 8);
        mCallback7 = new android.databinding.generated.callback.OnClickListener(this, 7);
        mCallback6 = new android.databinding.generated.callback.OnClickListener(this, 6);
        mCallback5 = new android.databinding.generated.callback.OnClickListener(this, 5);
        mCallback4 = new android.databinding.generated.callback.OnClickListener(this, 4);
        mCallback3 = new android.databinding.generated.callback.OnClickListener(this, 3);
        // All nine final listener fields are assigned before invalidateAll requests the first
        // rebind, which is the pass that attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so a pending 0x1 from setFragment is dropped. That
                // loses nothing, because executeBindings only tests 0x2.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including 0x1 left by setFragment alone.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Variable id 2 is the fragment. The same id is passed to notifyPropertyChanged in
        // setFragment, so the two must stay equal.
        if (2 == variableId) {
            setFragment((de.melmemex.flatnote.fragment.NavigationDrawerFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFragment(@Nullable de.melmemex.flatnote.fragment.NavigationDrawerFragment fragment) {
        this.fragment = fragment;
        synchronized(this) {
            // Bit 0x1 records that the fragment changed. No branch in executeBindings tests it, so
            // the rebind requested below only clears flags. The attached listeners pick up the new
            // fragment on the next click.
            mDirtyFlags |= 0x1L;
        }
        // Observers of this binding are told that property 2 changed before the rebind is
        // requested.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        de.melmemex.flatnote.fragment.NavigationDrawerFragment fragment = this.fragment;
        // Listeners are attached only on a full rebind. After construction the flags are 0x2, so
        // all nine are attached. A later setFragment alone leaves 0x1, which skips this block.
        // Setting a listener again on the same view only replaces it, so repeating invalidateAll
        // is harmless.
        if ((dirtyFlags & 0x2L) != 0) {

            // Each item gets the callback whose id equals its slot; for example albumsItem in slot
            // 4 gets mCallback4.
            this.albumsItem.setOnClickListener(mCallback4);
            this.artistsItem.setOnClickListener(mCallback5);
            this.libraryItem.setOnClickListener(mCallback2);
            this.directoriesItem.setOnClickListener(mCallback6);
            this.playlistsItem.setOnClickListener(mCallback8);
            this.queueItem.setOnClickListener(mCallback7);
            this.songsItem.setOnClickListener(mCallback3);
            this.playerItem.setOnClickListener(mCallback1);
            this.settingsItem.setOnClickListener(mCallback9);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // fragment != null
        boolean fragmentJavaLangObjectNull = false;
        // fragment
        de.melmemex.flatnote.fragment.NavigationDrawerFragment fragment = this.fragment;



        // The null check and every call below use this one local, so a setFragment running between
        // them cannot change which fragment is called. When it is null, every case skips its call
        // and the click is dropped without error.
        fragmentJavaLangObjectNull = (fragment) != (null);
        // Case numbers are callback ids, the slots of the items. Id 4 comes from albumsItem and
        // calls openAlbums; id 1 comes from playerItem and calls expandPlayer.
        switch(sourceId) {
            // A source id not listed here falls through the switch with no default and is ignored.
            // For example, tapping the library item (slot 2) fires mCallback2 with id 2, which
            // lands here and calls openLibrary.
            case 2: {
                if (fragmentJavaLangObjectNull) {
                    fragment.openLibrary();
                }
                break;
            }
            // Settings item, slot 9; the click opens settings on the current fragment.
            case 9: {
                if (fragmentJavaLangObjectNull) {
                    fragment.openSettings();
                }
                break;
            }
            // Player item, slot 1; this is the only case that expands the player rather than
            // opening a list screen.
            case 1: {
                if (fragmentJavaLangObjectNull) {
                    fragment.expandPlayer();
                }
                break;
            }
            // Playlists item, slot 8.
            case 8: {
                if (fragmentJavaLangObjectNull) {
                    fragment.openPlaylists();
                }
                break;
            }
            // Queue item, slot 7.
            case 7: {
                if (fragmentJavaLangObjectNull) {
                    fragment.openQueue();
                }
                break;
            }
            // Directories item, slot 6.
            case 6: {
                if (fragmentJavaLangObjectNull) {
                    fragment.openDirectories();
                }
                break;
            }
            // Artists item, slot 5.
            case 5: {
                if (fragmentJavaLangObjectNull) {
                    fragment.openArtists();
                }
                break;
            }
            case 4: {
                if (fragmentJavaLangObjectNull) {
                    fragment.openAlbums();
                }
                break;
            }
            // Songs item, slot 3.
            case 3: {
                if (fragmentJavaLangObjectNull) {
                    fragment.openSongs();
                }
                break;
            }
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fragment
        flag 1 (0x2L): null
    flag mapping end*/
}
