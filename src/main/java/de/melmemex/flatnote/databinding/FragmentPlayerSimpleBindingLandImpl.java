/*
 * Wires the clickable views of the landscape simple-player layout to a PlayerSimpleFragment
 * through numbered click callbacks. The constructor maps 39 view slots, hands most of them to the
 * superclass by position, and keeps five extra RippleFrames for itself. It also creates twelve
 * OnClickListener objects, each carrying a source id and pointing back at this binding. A full
 * rebind, flagged by bit 0x2, attaches those listeners to their views in executeBindings. A click
 * then arrives in _internalCallbackOnClick with its id, and that method calls exactly one fragment
 * method.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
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
import de.melmemex.flatnote.fragment.PlayerSimpleFragment;
import de.melmemex.flatnote.view.AlbumArtSlider;
import de.melmemex.flatnote.view.RippleFrame;
import de.melmemex.flatnote.view.VisualizerView;

public class FragmentPlayerSimpleBindingLandImpl extends FragmentPlayerSimpleBinding implements OnClickListener.Listener {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Field numbers are the source ids the listeners carry. Only the pairing in
     * executeBindings decides which view fires which id; for example, clickAction1Listener
     * carries id 1 and goes to contentContainer.
     */
    private final View.OnClickListener clickAction2Listener;
    private final View.OnClickListener clickAction8Listener;
    private final View.OnClickListener clickAction11Listener;
    private final View.OnClickListener clickAction9Listener;
    private final View.OnClickListener clickAction12Listener;
    private final View.OnClickListener clickAction6Listener;
    private final View.OnClickListener clickAction5Listener;
    private final View.OnClickListener clickAction7Listener;
    private final View.OnClickListener clickAction3Listener;
    private final View.OnClickListener clickAction4Listener;
    private final View.OnClickListener clickAction10Listener;
    private final View.OnClickListener clickAction1Listener;
    @NonNull
    private final RippleFrame ripple5;
    @NonNull
    private final RippleFrame ripple6;
    @NonNull
    private final RippleFrame ripple7;
    @NonNull
    private final RippleFrame ripple8;
    @NonNull
    private final RippleFrame ripple9;
    // bit 0 (0x1L): listener changed, bit 1 (0x2L): full rebind
    private long mDirtyFlags = -1L;

    static {
        // The ids here fill slots 13 through 38. Slots 0 to 12 are missing from this table because
        // mapBindings finds those views through their layout binding tags, which the constructor
        // later clears.
        sViewsWithIds.put(R.id.albumArtContainer, 13);
        sViewsWithIds.put(R.id.tempAlbumArtView, 14);
        sViewsWithIds.put(R.id.albumArtSlider, 15);
        sViewsWithIds.put(R.id.visualizerView, 16);
        sViewsWithIds.put(R.id.lyricsContainer, 17);
        sViewsWithIds.put(R.id.textView_lyrics, 18);
        sViewsWithIds.put(R.id.bottomContainer, 19);
        sViewsWithIds.put(R.id.songInfoContainer, 20);
        sViewsWithIds.put(R.id.textView_SongName, 21);
        sViewsWithIds.put(R.id.textView_ArtistName, 22);
        sViewsWithIds.put(R.id.textView_AlbumName, 23);
        sViewsWithIds.put(R.id.controlsContainer, 24);
        sViewsWithIds.put(R.id.imageButtonRepeat, 25);
        sViewsWithIds.put(R.id.imagePrev, 26);
        sViewsWithIds.put(R.id.imagePlay, 27);
        sViewsWithIds.put(R.id.imagePause, 28);
        sViewsWithIds.put(R.id.imageNext, 29);
        sViewsWithIds.put(R.id.imageButtonShuffle, 30);
        sViewsWithIds.put(R.id.seekBar, 31);
        sViewsWithIds.put(R.id.textView_CurrentProgress, 32);
        sViewsWithIds.put(R.id.textView_ListCounter, 33);
        sViewsWithIds.put(R.id.textView_MaxProgress, 34);
        sViewsWithIds.put(R.id.quickLibContainer, 35);
        sViewsWithIds.put(R.id.textView4, 36);
        sViewsWithIds.put(R.id.textView5, 37);
        sViewsWithIds.put(R.id.textView14, 38);
    }

    public FragmentPlayerSimpleBindingLandImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The bindings array must exist before the superclass constructor runs, so it is computed
        // in this argument and passed on to the private constructor; 39 is one past the highest
        // slot, 38.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 39, sIncludes, sViewsWithIds));
    }
    private FragmentPlayerSimpleBindingLandImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are matched to the superclass parameters only by position. The six ImageViews,
        // for example, come from slots 25, 30, 29, 28, 27 and 26 in that order, so a misplaced
        // index of the same type still compiles and binds the wrong view. The 0 means no
        // observable fields are tracked.
        super(bindingComponent, root, 0
            , (RelativeLayout) bindings[13]
            , (AlbumArtSlider) bindings[15]
            , (LinearLayout) bindings[19]
            , (FrameLayout) bindings[24]
            , (ImageView) bindings[25]
            , (ImageView) bindings[30]
            , (ImageView) bindings[29]
            , (ImageView) bindings[28]
            , (ImageView) bindings[27]
            , (ImageView) bindings[26]
            , (ScrollView) bindings[17]
            , (LinearLayout) bindings[1]
            , (RippleFrame) bindings[4]
            , (FrameLayout) bindings[35]
            , (RippleFrame) bindings[10]
            , (RippleFrame) bindings[11]
            , (RippleFrame) bindings[12]
            , (RelativeLayout) bindings[0]
            , (AppCompatButton) bindings[3]
            , (AppCompatButton) bindings[2]
            , (AppCompatSeekBar) bindings[31]
            , (FrameLayout) bindings[20]
            , (ImageView) bindings[14]
            , (TextView) bindings[38]
            , (TextView) bindings[36]
            , (TextView) bindings[37]
            , (TextView) bindings[23]
            , (TextView) bindings[22]
            , (TextView) bindings[32]
            , (TextView) bindings[33]
            , (TextView) bindings[18]
            , (TextView) bindings[34]
            , (TextView) bindings[21]
            , (VisualizerView) bindings[16]
            );
        // Views located through their layout binding tags have those tags cleared once their
        // references are held, and setRootTag then marks the root with this binding.
        this.contentContainer.setTag(null);
        // The five RippleFrames in slots 5 to 9 are held privately; in this class their only role
        // is to receive the click listeners with ids 5 through 9.
        this.ripple5 = (RippleFrame) bindings[5];
        this.ripple5.setTag(null);
        this.ripple6 = (RippleFrame) bindings[6];
        this.ripple6.setTag(null);
        this.ripple7 = (RippleFrame) bindings[7];
        this.ripple7.setTag(null);
        this.ripple8 = (RippleFrame) bindings[8];
        this.ripple8.setTag(null);
        this.ripple9 = (RippleFrame) bindings[9];
        this.ripple9.setTag(null);
        this.firstRipple.setTag(null);
        this.leftRipple.setTag(null);
        this.centerRipple.setTag(null);
        this.rightRipple.setTag(null);
        this.rootLayout.setTag(null);
        this.searchButton.setTag(null);
        this.searchButton2.setTag(null);
        setRootTag(root);
        // listeners
        clickAction8Listener = new OnClickListener(this, 8);
        clickAction11Listener = new OnClickListener(this, 11);
        clickAction9Listener = new OnClickListener(this, 9);
        clickAction12Listener = new OnClickListener(this, 12);
        clickAction6Listener = new OnClickListener(this, 6);
        clickAction5Listener = new OnClickListener(this, 5);
        clickAction7Listener = new OnClickListener(this, 7);
        clickAction3Listener = new OnClickListener(this, 3);
        clickAction4Listener = new OnClickListener(this, 4);
        clickAction10Listener = new OnClickListener(this, 10);
        clickAction1Listener = new OnClickListener(this, 1);
        clickAction2Listener = new OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces any pending 0x1 with 0x2; nothing is lost, because 0x2 reattaches every
            // listener and 0x1 alone triggers no work.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including a lone 0x1 from setListener, even though
            // executeBindings would then attach nothing.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 is the listener variable, and an object of another type under that id throws
        // ClassCastException in the cast; every other id returns false.
        if (2 == variableId) {
            setListener((PlayerSimpleFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setListener(@Nullable PlayerSimpleFragment Listener) {
        this.listener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Sets only 0x1, which executeBindings does not act on. Click callbacks read listener at
        // click time, so the new listener takes effect without rewiring the views.
        notifyPropertyChanged(2);
        // The scheduled pass copies the 0x1 bit and clears it; no view is touched.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because no observable fields are registered; the superclass was given a
        // local field count of 0.
        return false;
    }

    @Override
    public void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // Ids 1–12 each call one listener method, and an unknown id does nothing. Each case copies
        // listener once, so a null listener silently drops the click.
        switch(sourceId) {
            // Id 1 is attached to contentContainer, so a tap on that container hides the lyrics.
            case 1: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.hideLyrics();
                }
                break;
            }
            // Id 2 comes from searchButton2 and id 3 from searchButton, so the two buttons reach
            // different lyrics methods.
            case 2: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.showLyrics();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.showLyricsAlternate();
                }
                break;
            }
            // Id 4 is attached to firstRipple.
            case 4: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.openNowPlaying();
                }
                break;
            }
            // Ids 5 through 9 come from ripple5 through ripple9 in the same order: repeat mode,
            // previous, play/pause, next and shuffle.
            case 5: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.cycleRepeatMode();
                }
                break;
            }
            case 6: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.skipToPrevious();
                }
                break;
            }
            case 7: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.playPause();
                }
                break;
            }
            case 8: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.skipToNext();
                }
                break;
            }
            case 9: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.toggleShuffle();
                }
                break;
            }
            // Ids 10, 11 and 12 come from leftRipple, centerRipple and rightRipple. For example, a
            // tap on centerRipple reaches clickAction11Listener, which was built as
            // OnClickListener(this, 11), and arrives here with sourceId 11, which calls
            // openArtistDetail.
            case 10: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.openSongList();
                }
                break;
            }
            case 11: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.openArtistDetail();
                }
                break;
            }
            case 12: {
                // localize variables for thread safety
                PlayerSimpleFragment listener = this.listener;
                if (listener != null) {
                    listener.openQueueScreen();
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are snapshotted and reset under the lock, so flags raised while the views
            // are being updated trigger another pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PlayerSimpleFragment listener = this.listener;
        // Only the full-rebind bit attaches listeners; the listener objects never change, so one
        // pass after construction or after invalidateAll is enough.
        if ((dirtyFlags & 0x2L) != 0) {
            this.contentContainer.setOnClickListener(clickAction1Listener);
            this.ripple5.setOnClickListener(clickAction5Listener);
            this.ripple6.setOnClickListener(clickAction6Listener);
            this.ripple7.setOnClickListener(clickAction7Listener);
            this.ripple8.setOnClickListener(clickAction8Listener);
            this.ripple9.setOnClickListener(clickAction9Listener);
            // This pairing, and not the field names, decides which fragment method each view
            // reaches; swapping two listener arguments here swaps their actions.
            this.firstRipple.setOnClickListener(clickAction4Listener);
            this.leftRipple.setOnClickListener(clickAction10Listener);
            this.centerRipple.setOnClickListener(clickAction11Listener);
            this.rightRipple.setOnClickListener(clickAction12Listener);
            // searchButton gets id 3, which calls showLyricsAlternate, and searchButton2 gets id
            // 2, which calls showLyrics.
            this.searchButton.setOnClickListener(clickAction3Listener);
            this.searchButton2.setOnClickListener(clickAction2Listener);
        }
    }
}
