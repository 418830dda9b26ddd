/*
 * Binds the player layout's views to a PlayerFragment, turning clicks on twelve views into
 * fragment calls for playback, repeat, shuffle, lyrics and navigation screens. The public
 * constructor fills a 40-slot view array, passes most views to FragmentPlayerBinding, keeps five
 * RippleFrame views and builds one OnClickListener per action with a source id from 1 to 12.
 * invalidateAll raises flag 0x2, which is the bit executeBindings needs before it attaches the
 * listeners. Each click is routed back through _internalCallbackOnClick, which reads the current
 * fragment once and calls the method matching the source id, skipping the call when the fragment
 * is null.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.melmemex.flatnote.R;
import de.melmemex.flatnote.fragment.PlayerFragment;
import de.melmemex.flatnote.view.AlbumArtSlider;
import de.melmemex.flatnote.view.RippleFrame;
import de.melmemex.flatnote.view.VisualizerView;

public class FragmentPlayerBindingLandImpl extends FragmentPlayerBinding implements OnClickListener.Listener {

    /**
     * This layout includes no other layouts, so null is passed to mapBindings for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View id to slot index for the bindings array: slots 13 to 39 are located by id, while slots
     * 0 to 12 have no entry in this map.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Example: the albumArtContainer view is stored at bindings[13] and becomes the
        // RelativeLayout passed first among the views to the base constructor.
        sViewsWithIds.put(R.id.albumArtContainer, 13);
        sViewsWithIds.put(R.id.tempAlbumArtView, 14);
        sViewsWithIds.put(R.id.albumArtSlider, 15);
        sViewsWithIds.put(R.id.visualizerView, 16);
        sViewsWithIds.put(R.id.lyricsContainer, 17);
        sViewsWithIds.put(R.id.textView_lyrics, 18);
        sViewsWithIds.put(R.id.songInfoContainer, 19);
        sViewsWithIds.put(R.id.infoBackground, 20);
        sViewsWithIds.put(R.id.textView_SongName, 21);
        sViewsWithIds.put(R.id.textView_ArtistName, 22);
        sViewsWithIds.put(R.id.textView_AlbumName, 23);
        sViewsWithIds.put(R.id.seekBar, 24);
        sViewsWithIds.put(R.id.textView_CurrentProgress, 25);
        sViewsWithIds.put(R.id.textView_ListCounter, 26);
        sViewsWithIds.put(R.id.textView_MaxProgress, 27);
        sViewsWithIds.put(R.id.repeatShuffleContainer, 28);
        sViewsWithIds.put(R.id.imageButtonRepeat, 29);
        sViewsWithIds.put(R.id.imageButtonShuffle, 30);
        sViewsWithIds.put(R.id.controlsContainer, 31);
        sViewsWithIds.put(R.id.imagePrev, 32);
        sViewsWithIds.put(R.id.imagePlay, 33);
        sViewsWithIds.put(R.id.imagePause, 34);
        sViewsWithIds.put(R.id.imageNext, 35);
        sViewsWithIds.put(R.id.quickLibContainer, 36);
        sViewsWithIds.put(R.id.textView4, 37);
        sViewsWithIds.put(R.id.textView5, 38);
        sViewsWithIds.put(R.id.textView14, 39);
    }
    // views
    @NonNull
    private final RippleFrame firstRipple;
    /**
     * These five RippleFrame fields take slots 5 to 9, which the base binding does not receive;
     * executeBindings gives each a playback listener.
     */
    @NonNull
    private final RippleFrame secondRipple;
    @NonNull
    private final RippleFrame thirdRipple;
    @NonNull
    private final RippleFrame fourthRipple;
    @NonNull
    private final RippleFrame fifthRipple;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener nowPlayingClickListener;
    /**
     * Each listener's creation id selects its case in _internalCallbackOnClick;
     * previousClickListener uses 7, which calls skipToPrevious(), so renaming or renumbering must
     * keep the pair in step.
     */
    @Nullable
    private final android.view.View.OnClickListener previousClickListener;
    @Nullable
    private final android.view.View.OnClickListener repeatClickListener;
    @Nullable
    private final android.view.View.OnClickListener nextClickListener;
    @Nullable
    private final android.view.View.OnClickListener playPauseClickListener;
    @Nullable
    private final android.view.View.OnClickListener showLyricsClickListener;
    @Nullable
    private final android.view.View.OnClickListener showLyricsAlternateClickListener;
    @Nullable
    private final android.view.View.OnClickListener queueClickListener;
    @Nullable
    private final android.view.View.OnClickListener hideLyricsClickListener;
    @Nullable
    private final android.view.View.OnClickListener listClickListener;
    @Nullable
    private final android.view.View.OnClickListener shuffleClickListener;
    @Nullable
    private final android.view.View.OnClickListener artistClickListener;

    /**
     * mapBindings scans root and fills a 40-entry array, indexes 0 to 39, which the private
     * constructor casts into the view fields.
     */
    public FragmentPlayerBindingLandImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
    }
    /**
     * The steps run in order: super stores the views, tags are cleared, the root is registered,
     * listeners are built, and invalidateAll comes last, so the first executeBindings only ever
     * sees assigned listener fields.
     */
    private FragmentPlayerBindingLandImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observable local fields, which matches the empty onFieldChange.
        // The argument order must follow FragmentPlayerBinding's constructor. A different view
        // type at any slot throws ClassCastException here.
        super(bindingComponent, root, 0
            , (RelativeLayout) bindings[13]
            , (AlbumArtSlider) bindings[15]
            , (FrameLayout) bindings[31]
            , (ImageView) bindings[29]
            , (ImageView) bindings[30]
            , (ImageView) bindings[35]
            , (ImageView) bindings[34]
            , (ImageView) bindings[33]
            , (ImageView) bindings[32]
            , (FrameLayout) bindings[20]
            , (ScrollView) bindings[17]
            , (LinearLayout) bindings[1]
            , (RippleFrame) bindings[4]
            , (FrameLayout) bindings[36]
            , (FrameLayout) bindings[28]
            , (RippleFrame) bindings[10]
            , (RippleFrame) bindings[11]
            , (RippleFrame) bindings[12]
            , (RelativeLayout) bindings[0]
            , (AppCompatButton) bindings[3]
            , (AppCompatButton) bindings[2]
            , (AppCompatSeekBar) bindings[24]
            , (FrameLayout) bindings[19]
            , (ImageView) bindings[14]
            , (TextView) bindings[39]
            , (TextView) bindings[37]
            , (TextView) bindings[38]
            , (TextView) bindings[23]
            , (TextView) bindings[22]
            , (TextView) bindings[25]
            , (TextView) bindings[26]
            , (TextView) bindings[18]
            , (TextView) bindings[27]
            , (TextView) bindings[21]
            , (VisualizerView) bindings[16]
            );
        // These fields belong to the base binding and are set only by the super call, so clearing
        // their tags must follow it; the tag served only to let mapBindings find the view.
        this.linearLayout.setTag(null);
        // The ripple slots are cast here since the base constructor does not take them; any other
        // view type in slots 5 to 9 throws ClassCastException.
        this.firstRipple = (RippleFrame) bindings[5];
        this.firstRipple.setTag(null);
        this.secondRipple = (RippleFrame) bindings[6];
        this.secondRipple.setTag(null);
        this.thirdRipple = (RippleFrame) bindings[7];
        this.thirdRipple.setTag(null);
        this.fourthRipple = (RippleFrame) bindings[8];
        this.fourthRipple.setTag(null);
        this.fifthRipple = (RippleFrame) bindings[9];
        this.fifthRipple.setTag(null);
        this.menuButton.setTag(null);
        this.optionButtonLeft.setTag(null);
        this.optionButtonRight.setTag(null);
        this.playlistButton.setTag(null);
        this.backgroundLayout.setTag(null);
        this.searchButton.setTag(null);
        this.searchButton2.setTag(null);
        // Registers this binding on the root view so it can be fetched from that view later.
        setRootTag(root);
        // listeners
        nowPlayingClickListener = new OnClickListener(this, 4);
        previousClickListener = new OnClickListener(this, 7);
        repeatClickListener = new OnClickListener(this, 5);
        nextClickListener = new OnClickListener(this, 9);
        playPauseClickListener = new OnClickListener(this, 8);
        showLyricsClickListener = new OnClickListener(this, 2);
        showLyricsAlternateClickListener = new OnClickListener(this, 3);
        queueClickListener = new OnClickListener(this, 12);
        hideLyricsClickListener = new OnClickListener(this, 1);
        listClickListener = new OnClickListener(this, 10);
        shuffleClickListener = new OnClickListener(this, 6);
        artistClickListener = new OnClickListener(this, 11);
        // Raises flag 0x2 and asks for a rebind, and the resulting executeBindings pass attaches
        // all listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Plain assignment clears any pending 0x1 and leaves only 0x2, the bit executeBindings
        // checks.
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any nonzero flag is reported as pending, including a lone 0x1 from setFragment.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only variable id 2, matching the id that setFragment passes to
     * notifyPropertyChanged; other ids return false with no effect. A non-null value of another
     * type makes the cast throw ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setFragment((PlayerFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFragment(@Nullable PlayerFragment Fragment) {
        // Listeners look this field up at click time rather than holding the fragment, so a new or
        // null fragment applies to the next click without reattaching them.
        this.fragment = Fragment;
        synchronized(this) {
            // Bit 0x1 is set under the lock; since executeBindings tests only 0x2, this bit by
            // itself attaches no listener.
            mDirtyFlags |= 0x1L;
        }
        // Property id 2 is announced to observers first, then the rebind is scheduled.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * No observable fields were registered, as the constructor passes 0, so no local field id can
     * arrive and the result is always false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    /**
     * sourceId is the number the firing OnClickListener was built with; a value outside 1 to 12
     * matches no case. The view argument goes unused.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                // A null fragment, as before setFragment or after setFragment(null), makes the
                // click a no-op rather than a NullPointerException.
                if (fragmentJavaLangObjectNull) {



                    // Id 1 belongs to hideLyricsClickListener, set on linearLayout.
                    fragment.hideLyrics();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 2 belongs to showLyricsClickListener, set on searchButton2.
                    fragment.showLyrics();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 3 belongs to showLyricsAlternateClickListener, set on searchButton.
                    fragment.showLyricsAlternate();
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 4 belongs to nowPlayingClickListener, set on menuButton.
                    fragment.openNowPlaying();
                }
                break;
            }
            case 5: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 5 belongs to repeatClickListener, set on firstRipple.
                    fragment.cycleRepeatMode();
                }
                break;
            }
            case 6: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 6 belongs to shuffleClickListener, set on secondRipple.
                    fragment.toggleShuffle();
                }
                break;
            }
            case 7: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 7 belongs to previousClickListener, set on thirdRipple.
                    fragment.skipToPrevious();
                }
                break;
            }
            case 8: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 8 belongs to playPauseClickListener, set on fourthRipple.
                    fragment.playPause();
                }
                break;
            }
            case 9: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 9 belongs to nextClickListener, set on fifthRipple.
                    fragment.skipToNext();
                }
                break;
            }
            case 10: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 10 belongs to listClickListener, set on optionButtonLeft.
                    fragment.openSongList();
                }
                break;
            }
            case 11: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 11 belongs to artistClickListener, set on optionButtonRight.
                    fragment.openArtistDetail();
                }
                break;
            }
            case 12: {
                // localize variables for thread safety
                // fragment
                PlayerFragment fragment = this.fragment;
                // fragment != null
                boolean fragmentJavaLangObjectNull = false;



                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {



                    // Id 12 belongs to queueClickListener, set on playlistButton.
                    fragment.openQueueScreen();
                }
                break;
            }
        }
    }
    @Override
    protected void executeBindings() {
        // Reading and zeroing the flags in one locked step means a bit raised during this pass
        // stays set for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // fragment
        PlayerFragment fragment = this.fragment;

        // Entered only when 0x2 from invalidateAll is present; a pass with only 0x1 from
        // setFragment skips it. Because the listeners are final, attaching them once remains
        // correct. backgroundLayout is not given a listener.
        if ((dirtyFlags & 0x2L) != 0) {

            this.linearLayout.setOnClickListener(this.hideLyricsClickListener);
            this.firstRipple.setOnClickListener(this.repeatClickListener);
            this.secondRipple.setOnClickListener(this.shuffleClickListener);
            this.thirdRipple.setOnClickListener(this.previousClickListener);
            this.fourthRipple.setOnClickListener(this.playPauseClickListener);
            this.fifthRipple.setOnClickListener(this.nextClickListener);
            this.menuButton.setOnClickListener(this.nowPlayingClickListener);
            this.optionButtonLeft.setOnClickListener(this.listClickListener);
            this.optionButtonRight.setOnClickListener(this.artistClickListener);
            this.playlistButton.setOnClickListener(this.queueClickListener);
            this.searchButton.setOnClickListener(this.showLyricsAlternateClickListener);
            this.searchButton2.setOnClickListener(this.showLyricsClickListener);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fragment
        flag 1 (0x2L): null
    flag mapping end*/
}
