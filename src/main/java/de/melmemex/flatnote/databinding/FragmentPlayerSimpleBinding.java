/*
 * Holds typed references to the views of a player screen and to the fragment that receives their
 * clicks, so callers reach views through fields instead of repeated lookups. A subclass passes
 * every view to the constructor, which stores each one in a final field, and implements
 * setListener, which stores the fragment in listener. After construction the view fields never
 * change. Only listener can be replaced, and the subclass reads it at the moment a click arrives.
 */
package de.melmemex.flatnote.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSeekBar;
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

/**
 * Abstract because setListener has no body here; the subclass implements it and also attaches the
 * click listeners that consult the stored fragment.
 */
public abstract class FragmentPlayerSimpleBinding extends ViewDataBinding {

    @NonNull
    public final RelativeLayout albumArtContainer;

    @NonNull
    public final AlbumArtSlider albumArtSlider;

    /**
     * Receiver of click callbacks, null until setListener is first called and allowed to be reset
     * to null, in which case the subclass's null checks make every click a no-op.
     */
    protected PlayerSimpleFragment listener;

    @NonNull
    public final LinearLayout bottomContainer;

    @NonNull
    public final FrameLayout controlsContainer;

    @NonNull
    public final LinearLayout contentContainer;

    @NonNull
    public final RippleFrame firstRipple;

    /**
     * Arrives as the imageButtonRepeat parameter; the image controls are renamed on assignment
     * (imageButtonShuffle to shuffleButton, imagePrev to prevButton and so on), so match fields to
     * arguments by the assignments, not by name.
     */
    @NonNull
    public final ImageView repeatButton;

    @NonNull
    public final ImageView shuffleButton;

    @NonNull
    public final ImageView nextButton;

    @NonNull
    public final ImageView pauseButton;

    @NonNull
    public final ImageView playButton;

    @NonNull
    public final ImageView prevButton;

    @NonNull
    public final FrameLayout quickLibContainer;

    /**
     * leftRipple, centerRipple and rightRipple are received as ripple2, ripple3 and ripple4, so
     * their left-to-right meaning rests only on the order in which the subclass passes those three
     * arguments.
     */
    @NonNull
    public final RippleFrame leftRipple;

    @NonNull
    public final RippleFrame centerRipple;

    @NonNull
    public final RippleFrame rightRipple;

    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final AppCompatButton searchButton;

    @NonNull
    public final AppCompatButton searchButton2;

    @NonNull
    public final AppCompatSeekBar seekBar;


    @NonNull
    public final FrameLayout songInfoContainer;

    @NonNull
    public final ImageView tempAlbumArtView;

    @NonNull
    public final TextView textView14;

    @NonNull
    public final TextView textView4;

    /**
     * Received as the scrollView parameter, while lyricsText is received as textViewLyrics, so
     * neither name appears in the constructor signature.
     */
    @NonNull
    public final ScrollView lyricsContainer;

    @NonNull
    public final TextView lyricsText;

    @NonNull
    public final TextView textView5;

    @NonNull
    public final TextView albumNameText;

    @NonNull
    public final TextView artistNameText;

    @NonNull
    public final TextView currentProgressText;

    @NonNull
    public final TextView listCounterText;

    @NonNull
    public final TextView maxProgressText;

    @NonNull
    public final TextView songNameText;

    @NonNull
    public final VisualizerView visualizerView;



    /**
     * The contract is the parameter order, not the field order: the subclass passes views by
     * position, so adding a view means adding it here, in the assignment block and at the same
     * position in the subclass's super call, or views land in the wrong fields. _localFieldCount
     * tells ViewDataBinding how many observable fields it must track.
     */
    protected FragmentPlayerSimpleBinding(@Nullable DataBindingComponent _bindingComponent, @Nullable View _root, int _localFieldCount,

                             RelativeLayout albumArtContainer,
                             AlbumArtSlider albumArtSlider,
                             LinearLayout bottomContainer,
                             FrameLayout controlsContainer,
                             ImageView imageButtonRepeat,
                             ImageView imageButtonShuffle,
                             ImageView imageNext,
                             ImageView imagePause,
                             ImageView imagePlay,
                             ImageView imagePrev,
                             ScrollView scrollView,
                             LinearLayout contentContainer,
                             RippleFrame firstRipple,
                             FrameLayout quickLibContainer,
                             RippleFrame ripple2,
                             RippleFrame ripple3,
                             RippleFrame ripple4,
                             RelativeLayout rootLayout,
                             AppCompatButton searchButton,
                             AppCompatButton searchButton2,
                             AppCompatSeekBar seekBar,
                             FrameLayout songInfoContainer,
                             ImageView tempAlbumArtView,
                             TextView textView14,
                             TextView textView4,
                             TextView textView5,
                             TextView albumNameText,
                             TextView artistNameText,
                             TextView currentProgressText,
                             TextView listCounterText,
                             TextView textViewLyrics,
                             TextView maxProgressText,
                             TextView songNameText,
                             VisualizerView visualizerView) {
        // Hands the component, root and tracked-field count to ViewDataBinding before any field is
        // assigned, since Java runs the superclass constructor first.
        super(_bindingComponent, _root, _localFieldCount);

        this.albumArtContainer = albumArtContainer;
        this.albumArtSlider = albumArtSlider;
        this.bottomContainer = bottomContainer;
        this.controlsContainer = controlsContainer;
        this.repeatButton = imageButtonRepeat;
        this.shuffleButton = imageButtonShuffle;
        this.nextButton = imageNext;
        this.pauseButton = imagePause;
        this.playButton = imagePlay;
        this.prevButton = imagePrev;
        // The lyrics scroll view and its text view are set in separate places, lyricsText near the
        // end, because assignments follow the parameter order.
        this.lyricsContainer = scrollView;
        this.contentContainer = contentContainer;
        this.firstRipple = firstRipple;
        this.quickLibContainer = quickLibContainer;
        this.leftRipple = ripple2;
        this.centerRipple = ripple3;
        this.rightRipple = ripple4;
        this.rootLayout = rootLayout;
        this.searchButton = searchButton;
        this.searchButton2 = searchButton2;
        this.seekBar = seekBar;
        this.songInfoContainer = songInfoContainer;
        this.tempAlbumArtView = tempAlbumArtView;

        // These three text views keep the names they were given; nothing here distinguishes them
        // beyond the argument position they arrive in.
        this.textView14 = textView14;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.albumNameText = albumNameText;
        this.artistNameText = artistNameText;
        this.currentProgressText = currentProgressText;
        this.listCounterText = listCounterText;
        // Placed between listCounterText and maxProgressText because that is where textViewLyrics
        // sits in the parameter list.
        this.lyricsText = textViewLyrics;
        this.maxProgressText = maxProgressText;
        this.songNameText = songNameText;
        this.visualizerView = visualizerView;
    }
    /**
     * Implementations store the fragment and schedule a rebind. Passing null is accepted and
     * simply makes later clicks do nothing.
     */
    public abstract void setListener(@Nullable PlayerSimpleFragment listener);



}
