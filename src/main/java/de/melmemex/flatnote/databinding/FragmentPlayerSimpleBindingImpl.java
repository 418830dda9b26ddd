/*
 * Connects the player screen's views to the fragment's actions. The constructor resolves every
 * view once, hands them to the parent's fields and creates twelve click listeners, each carrying a
 * number. After invalidateAll marks the state dirty, executeBindings attaches those listeners to
 * twelve views. A click then calls _internalCallbackOnClick with the listener's number, and that
 * number selects one fragment method. A dirty-flag word guarded by the object lock records what
 * must be rebound. The fragment is read from listener only at click time, so it can be set or
 * replaced after the listeners are attached.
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

import de.melmemex.flatnote.fragment.PlayerSimpleFragment;
import de.melmemex.flatnote.view.AlbumArtSlider;
import de.melmemex.flatnote.view.RippleFrame;
import de.melmemex.flatnote.view.VisualizerView;

public class FragmentPlayerSimpleBindingImpl extends FragmentPlayerSimpleBinding implements OnClickListener.Listener {

    /**
     * No included sub-layouts, so mapBindings resolves nothing beyond this view tree.
     */
    @Nullable
    private static final IncludedLayouts includedLayouts = null;

    /**
     * Maps view ids to slots 13 to 38 of the bindings array. Slots 0 to 12 are filled from views
     * found by their binding tags instead, and those are exactly the thirteen views whose tags the
     * constructor resets.
     */
    @Nullable
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        // Each number is the array index the constructor casts, so changing one without the
        // matching cast moves a view into the wrong field. For example, albumArtContainer maps to
        // 13, and bindings[13] is cast to RelativeLayout.
        viewIdMap.put(de.melmemex.flatnote.R.id.albumArtContainer, 13);
        viewIdMap.put(de.melmemex.flatnote.R.id.tempAlbumArtView, 14);
        viewIdMap.put((de.melmemex.flatnote.R.id.albumArtSlider), 15);
        viewIdMap.put((de.melmemex.flatnote.R.id.visualizerView), 16);
        viewIdMap.put((de.melmemex.flatnote.R.id.lyricsContainer), 17);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView_lyrics), 18);
        viewIdMap.put((de.melmemex.flatnote.R.id.bottomContainer), 19);
        viewIdMap.put((de.melmemex.flatnote.R.id.songInfoContainer), 20);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView_SongName), 21);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView_ArtistName), 22);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView_AlbumName), 23);
        viewIdMap.put((de.melmemex.flatnote.R.id.controlsContainer), 24);
        viewIdMap.put((de.melmemex.flatnote.R.id.imageButtonRepeat), 25);
        viewIdMap.put((de.melmemex.flatnote.R.id.imagePrev), 26);
        viewIdMap.put((de.melmemex.flatnote.R.id.imagePlay), 27);
        viewIdMap.put((de.melmemex.flatnote.R.id.imagePause), 28);
        viewIdMap.put((de.melmemex.flatnote.R.id.imageNext), 29);
        viewIdMap.put((de.melmemex.flatnote.R.id.imageButtonShuffle), 30);
        viewIdMap.put((de.melmemex.flatnote.R.id.seekBar), 31);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView_CurrentProgress), 32);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView_ListCounter), 33);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView_MaxProgress), 34);
        viewIdMap.put((de.melmemex.flatnote.R.id.quickLibContainer), 35);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView4), 36);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView5), 37);
        viewIdMap.put((de.melmemex.flatnote.R.id.textView14), 38);
    }




    /**
     * Bit 0x1 marks a changed listener and bit 0x2 marks a full rebind. Starting at -1L sets every
     * bit, so hasPendingBindings reports true from the start.
     */
    private long mDirtyFlags = -1L;

    /**
     * ripple5 to ripple9 are kept privately and not exposed through the parent; they are held so
     * that click listeners 5 to 9 can be attached to them.
     */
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

    // we use the OnClickListener instance rather than anonymous implementations.
    @Nullable
    private final View.OnClickListener clickAction8Listener;
    @Nullable
    private final View.OnClickListener clickAction9Listener;
    @Nullable
    private final View.OnClickListener clickAction2Listener;
    @Nullable
    private final View.OnClickListener clickAction5Listener;
    @Nullable
    private final View.OnClickListener clickAction7Listener;
    @Nullable
    private final View.OnClickListener clickAction6Listener;
    @Nullable
    private final View.OnClickListener clickAction12Listener;
    @Nullable
    private final View.OnClickListener clickAction3Listener;
    @Nullable
    private final View.OnClickListener clickAction1Listener;
    @Nullable
    private final View.OnClickListener clickAction4Listener;
    @Nullable
    private final View.OnClickListener clickAction10Listener;
    @Nullable
    private final View.OnClickListener clickAction11Listener;

    /**
     * mapBindings walks root once and returns 39 slots, which the private constructor turns into
     * fields. 39 must stay one more than the highest index used, 38.
     */
    public FragmentPlayerSimpleBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 39, includedLayouts, viewIdMap));


    }
    private FragmentPlayerSimpleBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means nothing observable is tracked, which matches onFieldChange
        // always returning false. The casts must follow FragmentPlayerSimpleBinding's parameter
        // order exactly.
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

        // These thirteen views were located through their tags, so each tag is reset to null once
        // the view has been captured.
        this.contentContainer.setTag(null);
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
        // Stores this binding on the root view, so the binding can later be looked up from the
        // view.
        setRootTag(root);
        // listeners
        this.clickAction8Listener = new OnClickListener(this, 8);
        // Each listener forwards to _internalCallbackOnClick with its number. The switch matches
        // that number, not the field name; for example, clickAction9Listener passes 9 and ends in
        // toggleShuffle.
        this.clickAction9Listener = new OnClickListener(this, 9);
        this.clickAction2Listener = new OnClickListener(this, 2);
        this.clickAction5Listener = new OnClickListener(this, 5);
        this.clickAction7Listener = new OnClickListener(this, 7);
        this.clickAction6Listener = new OnClickListener(this, 6);
        this.clickAction12Listener = new OnClickListener(this, 12);
        this.clickAction3Listener = new OnClickListener(this, 3);
        this.clickAction1Listener = new OnClickListener(this, 1);
        this.clickAction4Listener = new OnClickListener(this, 4);
        this.clickAction10Listener = new OnClickListener(this, 10);
        this.clickAction11Listener = new OnClickListener(this, 11);
        // Schedules the first executeBindings pass; the listeners are attached there, not in this
        // constructor.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. Bit 0x2 alone makes executeBindings attach every listener,
            // and a pending 0x1 triggers nothing extra there.
            mDirtyFlags = 0x2L;
        }
        // Schedules executeBindings for a later pass instead of running it inside this call.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit counts as pending, including 0x1 alone, even though executeBindings changes
        // nothing for that bit.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 is the listener variable, the same id setListener passes to notifyPropertyChanged.
        // Any other id returns false so the caller knows the value was not taken.
        if (2 == variableId) {
            // An object of another type fails this cast with ClassCastException, while null passes
            // and clears the listener.
            setListener((PlayerSimpleFragment) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setListener(@Nullable PlayerSimpleFragment Listener) {
        // Written outside the lock. Each click copies the field into a local once, so the click
        // sees either the old fragment or the new one.
        this.listener = Listener;
        synchronized(this) {
            // Sets only 0x1, and executeBindings acts only on 0x2, so replacing the fragment does
            // not re-attach listeners. None are needed, because the click path reads listener on
            // every click.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false because the constructor registered zero local fields, so no observable ever
        // triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under one lock means a setListener or invalidateAll that runs
            // during this pass sets fresh bits for the next pass instead of losing them.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        PlayerSimpleFragment Listener = listener;
        // Only a full invalidation attaches listeners. After construction the flags are 0x2, so
        // this block runs; a later pass caused only by setListener sees 0x1 and skips it.
        if ((dirtyFlags & 0x2L)  != 0) {

            // Source ids do not follow the view names. firstRipple uses 4, leftRipple, centerRipple and
            // rightRipple use 10 to 12, searchButton uses 3 and searchButton2 uses 2. The switch in
            // _internalCallbackOnClick must use the same numbers.
            this.contentContainer.setOnClickListener(clickAction1Listener);
            // ripple5 to ripple9 get numbers equal to their names. They lead, in order, to
            // cycleRepeatMode, skipToPrevious, playPause, skipToNext and toggleShuffle.
            this.ripple5.setOnClickListener(clickAction5Listener);
            this.ripple6.setOnClickListener(clickAction6Listener);
            this.ripple7.setOnClickListener(clickAction7Listener);
            this.ripple8.setOnClickListener(clickAction8Listener);
            this.ripple9.setOnClickListener(clickAction9Listener);
            this.firstRipple.setOnClickListener(clickAction4Listener);
            this.leftRipple.setOnClickListener(clickAction10Listener);
            this.centerRipple.setOnClickListener(clickAction11Listener);
            this.rightRipple.setOnClickListener(clickAction12Listener);
            this.searchButton.setOnClickListener(clickAction3Listener);
            this.searchButton2.setOnClickListener(clickAction2Listener);
        }
    }

    /**
     * Runs on each click with the number its listener was built with. A number outside 1 to 12
     * matches no case and does nothing.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
         PlayerSimpleFragment listener = this.listener;
        // listener != null
        boolean listenerJavaLangObjectNull = false;

        // Every case checks and calls the same local copy, so a concurrent setListener(null)
        // cannot slip in between the null check and the call.
        switch(sourceId) {
            // Number 1 belongs to contentContainer and hides the lyrics. Numbers 2 and 3, from
            // searchButton2 and searchButton, show them through two different methods.
            case 1:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.hideLyrics();
                    }
                    break;
                }
            case 2:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.showLyrics();
                    }
                    break;
                }
            case 3:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.showLyricsAlternate();
                    }
                    break;
                }
            // Number 4 belongs to firstRipple.
            case 4:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.openNowPlaying();
                    }
                    break;
                }
            case 5:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.cycleRepeatMode();
                    }
                    break;
                }
            case 6:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.skipToPrevious();
                    }
                    break;
                }
            case 7:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.playPause();
                    }
                    break;
                }
            case 8:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.skipToNext();
                    }
                    break;
                }
            case 9:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.toggleShuffle();
                    }
                    break;
                }
            // Numbers 10 to 12 belong to leftRipple, centerRipple and rightRipple, which open the
            // song list, artist detail and queue screen.
            case 10:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.openSongList();
                    }
                    break;
                }
            case 11:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.openArtistDetail();
                    }
                    break;
                }
            case 12:
                {
                    listenerJavaLangObjectNull = (listener) != (null);

                    if (listenerJavaLangObjectNull) {
                        listener.openQueueScreen();
                    }
                    break;
                }
        }
    }

}
