/*
 * Holds the views of the base activity layout in fields and routes five click sources to a
 * NowPlayingActivity. The constructor maps the inflated tree into a 22-slot array, copies the
 * slots into fields, creates one click listener per source id and then calls invalidateAll, which
 * sets flag 0x2 and asks for a rebind. The next executeBindings sees 0x2 and attaches the
 * listeners to the four ripple frames and the toolbar. The listeners look up the activity only
 * when a click arrives, so it can be set or replaced at any time after construction, and clicks do
 * nothing while it is null.
 */
package de.melmemex.flatnote.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.activity.NowPlayingActivity;

/**
 * Base activity binding. All five click listeners report to _internalCallbackOnClick with a
 * source id, and that method forwards each click to the current NowPlayingActivity.
 */
public class ActivityBaseBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    /**
     * Null tells mapBindings that there are no included layouts to resolve.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final android.util.SparseIntArray viewIdMap;
    static {
        includedLayouts = null;
        // Slots 1 to 5 are absent from this map. The constructor reads them as songInfoFrame,
        // nextFrame, playPauseFrame, previousFrame and toolbar, and clears their tags as for the
        // root. Mapped views therefore start at 6.
        viewIdMap = new android.util.SparseIntArray();
        viewIdMap.put(R.id.baseContainer, 6);
        viewIdMap.put(R.id.base_darkener, 7);
        viewIdMap.put(R.id.playerContainer, 8);
        viewIdMap.put(R.id.bottomBarContentContainer, 9);
        viewIdMap.put(R.id.artContainer, 10);
        viewIdMap.put(R.id.imageView2, 11);
        viewIdMap.put(R.id.imageViewBottombarArt, 12);
        viewIdMap.put(R.id.textViewSongName, 13);
        viewIdMap.put(R.id.textViewArtistAlbum, 14);
        viewIdMap.put(R.id.imageView10, 15);
        // Each entry gives a resource id its slot in the bindings array. For example,
        // R.id.imagePlayS goes to 16, and the constructor casts bindings[16] to playImage.
        viewIdMap.put(R.id.imagePlayS, 16);
        viewIdMap.put(R.id.imagePauseS, 17);
        viewIdMap.put(R.id.imageView12, 18);
        viewIdMap.put(R.id.base_drawerLayout, 19);
        viewIdMap.put(R.id.playerFragmentContainer, 20);
        viewIdMap.put(R.id.base_appbar, 21);
    }
    // views
    @NonNull
    public final android.widget.FrameLayout artContainer;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame songInfoFrame;
    @NonNull
    public final android.widget.FrameLayout baseContainer;
    @NonNull
    public final android.widget.FrameLayout baseDarkener;
    @NonNull
    public final android.widget.LinearLayout bottomBarContentContainer;
    @NonNull
    public final android.widget.ImageView pauseImage;
    @NonNull
    public final android.widget.ImageView playImage;
    @NonNull
    public final android.widget.LinearLayout playerContainer;
    @NonNull
    public final android.widget.ImageView previousImage;
    @NonNull
    public final android.widget.ImageView nextImage;
    @NonNull
    public final android.widget.ImageView bottomBarIcon;
    @NonNull
    public final android.widget.ImageView bottomBarArt;
    @NonNull
    public final android.widget.TextView artistAlbumText;
    @NonNull
    public final android.widget.TextView songNameText;
    @NonNull
    public final android.widget.FrameLayout playerFragmentContainer;
    @NonNull
    private final de.melmemex.flatnote.view.RippleFrame nextFrame;
    @NonNull
    private final de.melmemex.flatnote.view.RippleFrame playPauseFrame;
    @NonNull
    private final de.melmemex.flatnote.view.RippleFrame previousFrame;
    @NonNull
    public final android.support.v4.widget.DrawerLayout drawerLayout;
    @NonNull
    public final android.support.design.widget.AppBarLayout appBar;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    @NonNull
    private final android.support.design.widget.CoordinatorLayout rootLayout;
    // variables
    @Nullable
    private NowPlayingActivity activity;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    /**
     * Each listener is built with its source id and reports back to _internalCallbackOnClick:
     * mCallback1 is id 1, and so on up to mCallback5, which is id 5.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;

    // dirty flags of pending bindings
    private long dirtyFlags = -1;

    /**
     * Stores the activity, sets bit 0x1, notifies property id 1 and requests a rebind.
     * executeBindings does not test 0x1, so the rebind leaves the listeners as they are. The new
     * activity still takes effect because every click handler reads the field at the moment it is
     * called.
     */
    public void setActivity(@Nullable NowPlayingActivity activity) {
        this.activity = activity;
        // The flags are changed under the binding's own lock because executeBindings snapshots and
        // clears them under the same lock.
        synchronized(this) {
                dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }


    /**
     * Takes and clears the flags in one locked step, so a flag set by another thread after the
     * snapshot is kept for the next pass rather than lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // activity
        NowPlayingActivity activity = this.activity;
        // Listeners are attached only when bit 0x2 is present, which invalidateAll provides. After
        // setActivity alone the flags are 0x1, and 0x1 & 0x2 is 0, so nothing is attached again.
        if ((dirtyFlags & 0x2L) != 0) {
            this.songInfoFrame.setOnClickListener(mCallback1);
            this.toolbar.setOnClickListener(mCallback5);
            this.nextFrame.setOnClickListener(mCallback2);
            this.playPauseFrame.setOnClickListener(mCallback3);
            this.previousFrame.setOnClickListener(mCallback4);
        }
    }

    /**
     * Assigns 0x2 instead of OR-ing it in, so a pending 0x1 is replaced. 0x1 causes no binding
     * work.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Reports true for any set bit, including 0x1 left by setActivity alone.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * The constructor passes 0 observed fields to super, so there is no field change here that
     * needs a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {

        return false;
    }

    /**
     * Fields come first, then listeners, and invalidateAll comes last, so the rebind it requests
     * finds every frame, the toolbar and all five listeners already assigned.
     */
    public ActivityBaseBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {

        super(bindingComponent, root, 0);

        // The 22 slots are the root at 0, the five views from slots 1 to 5, and the sixteen mapped
        // ids from 6 to 21.
        final Object[] bindings = mapBindings(bindingComponent, root, 22, includedLayouts, viewIdMap);

        this.artContainer = (android.widget.FrameLayout) bindings[10];
        this.songInfoFrame = (de.melmemex.flatnote.view.RippleFrame) bindings[1];
        // The tag is cleared once the view is held in a field, as is done for the other
        // slot-1-to-5 views and the root.
        this.songInfoFrame.setTag(null);
        this.baseContainer = (android.widget.FrameLayout) bindings[6];
        this.baseDarkener = (android.widget.FrameLayout) bindings[7];
        this.bottomBarContentContainer = (android.widget.LinearLayout) bindings[9];
        this.pauseImage = (android.widget.ImageView) bindings[17];
        this.playImage = (android.widget.ImageView) bindings[16];
        this.playerContainer = (android.widget.LinearLayout) bindings[8];
        this.previousImage = (android.widget.ImageView) bindings[15];
        this.nextImage = (android.widget.ImageView) bindings[18];
        this.bottomBarIcon = (android.widget.ImageView) bindings[11];
        this.bottomBarArt = (android.widget.ImageView) bindings[12];
        this.artistAlbumText = (android.widget.TextView) bindings[14];
        this.songNameText = (android.widget.TextView) bindings[13];
        this.playerFragmentContainer = (android.widget.FrameLayout) bindings[20];
        this.nextFrame = (de.melmemex.flatnote.view.RippleFrame) bindings[2];
        this.nextFrame.setTag(null);
        this.playPauseFrame = (de.melmemex.flatnote.view.RippleFrame) bindings[3];
        this.playPauseFrame.setTag(null);
        this.previousFrame = (de.melmemex.flatnote.view.RippleFrame) bindings[4];
        this.previousFrame.setTag(null);
        this.drawerLayout = (android.support.v4.widget.DrawerLayout) bindings[19];
        this.appBar = (android.support.design.widget.AppBarLayout) bindings[21];
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[5];
        this.toolbar.setTag(null);
        this.rootLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Records this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        // listeners
        mCallback5 = new android.databinding.generated.callback.OnClickListener(this, 5);
        mCallback1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        mCallback3 = new android.databinding.generated.callback.OnClickListener(this, 3);
        mCallback2 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback4 = new android.databinding.generated.callback.OnClickListener(this, 4);
        invalidateAll();
    }


    /**
     * Only variable id 1 is accepted; any other id returns false and changes nothing. A non-null
     * value that is not a NowPlayingActivity throws ClassCastException at the cast, and null
     * clears the activity so that later clicks are ignored.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            if (1 == variableId) {
            setActivity((NowPlayingActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

	/**
	 * The clicked view in callbackArg_0 is not passed on. A sourceId outside 1 to 5 matches no
	 * case and does nothing.
	 */
	@Override
	public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
                // Source 1, from songInfoFrame: expandSheet.
                case 1: {
                    // localize variables for thread safety
        // activity
        NowPlayingActivity activity = this.activity;
        // activity != null
        boolean activityJavaLangObjectNull = false;

        activityJavaLangObjectNull = (activity) != (null);
        // With no activity set, for example before setActivity has been called, the click is
        // dropped.
        if (activityJavaLangObjectNull) {

                activity.expandSheet();
        }
        break;
                }
                // Source 2, from nextFrame: skipToNext.
                case 2: {
                    // localize variables for thread safety
        // activity
        NowPlayingActivity activity = this.activity;
        // activity != null
        boolean activityJavaLangObjectNull = false;

        activityJavaLangObjectNull = (activity) != (null);
        if (activityJavaLangObjectNull) {

                activity.skipToNext();
        }
        break;
                }
                // Source 3, from playPauseFrame: togglePlayback.
                case 3: {
                    // localize variables for thread safety
        // activity
        NowPlayingActivity activity = this.activity;
        // activity != null
        boolean activityJavaLangObjectNull = false;

        activityJavaLangObjectNull = (activity) != (null);
        if (activityJavaLangObjectNull) {

                activity.togglePlayback();
        }
        break;
                }
                // Source 4, from previousFrame: skipToPrevious.
                case 4: {
                    // localize variables for thread safety
        // activity
        NowPlayingActivity activity = this.activity;
        // activity != null
        boolean activityJavaLangObjectNull = false;

        activityJavaLangObjectNull = (activity) != (null);
        if (activityJavaLangObjectNull) {

                activity.skipToPrevious();
        }
        break;
                }
                // Source 5, from toolbar: collapseSheet.
                case 5: {
                    // localize variables for thread safety
        // activity
        NowPlayingActivity activity = this.activity;
        // activity != null
        boolean activityJavaLangObjectNull = false;

        activityJavaLangObjectNull = (activity) != (null);
        if (activityJavaLangObjectNull) {

                activity.collapseSheet();
        }
        break;
                }
        }
    }
}
