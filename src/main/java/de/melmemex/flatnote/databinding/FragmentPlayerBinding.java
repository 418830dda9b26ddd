/*
 * Declares the shared shape of a player screen binding: thirty-five public final view references
 * plus a protected fragment field. The class is abstract, so instances come only from subclasses,
 * which locate and cast the views and hand them to the protected constructor in its fixed
 * parameter order. The constructor copies each view into its field once. The class keeps no dirty
 * flags and does no binding work itself. setFragment is abstract, so each implementation decides
 * how the fragment is stored and whether storing it schedules a rebind.
 */
package de.melmemex.flatnote.databinding;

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

public abstract class FragmentPlayerBinding extends android.databinding.ViewDataBinding {

    // views
    @NonNull
    public final de.melmemex.flatnote.view.AlbumArtSlider albumArtSlider;
    @NonNull
    public final RelativeLayout playerLayout;
    @NonNull
    public final android.widget.RelativeLayout backgroundLayout;
    @NonNull
    public final TextView trackCounterText;
    @NonNull
    public final ImageView previousButton;
    @NonNull
    public final TextView elapsedTimeText;
    @NonNull
    public final TextView textView14;
    @NonNull
    public final android.widget.FrameLayout popupPanel;
    @NonNull
    public final TextView albumText;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final TextView lyricsText;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame optionButtonLeft;
    @NonNull
    public final android.widget.FrameLayout infoLayout;
    @NonNull
    public final AppCompatButton searchButton;
    @NonNull
    public final TextView artistText;
    @NonNull
    public final android.widget.FrameLayout controlPanel;
    @NonNull
    public final TextView textView4;
    @NonNull
    public final ImageView nextButton;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame playlistButton;
    @NonNull
    public final ImageView repeatButton;
    @NonNull
    public final TextView detailsText;
    @NonNull
    public final AppCompatButton searchButton2;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame optionButtonRight;
    @NonNull
    public final ImageView playButton;
    @NonNull
    public final de.melmemex.flatnote.view.VisualizerView visualizerView;
    @NonNull
    public final android.widget.FrameLayout albumArtShade;
    @NonNull
    public final ImageView albumArtView;
    @NonNull
    public final FrameLayout frameContainer;
    @NonNull
    public final AppCompatSeekBar seekBar;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final LinearLayout linearLayout;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame menuButton;
    @NonNull
    public final ImageView shuffleButton;
    @NonNull
    public final TextView textView5;
    @NonNull
    public final ImageView pauseButton;
    // variables
    protected de.melmemex.flatnote.fragment.PlayerFragment fragment;

    /**
     * Views are passed by position, and many neighbours share a type, such as the ten TextViews
     * from textView14 to titleText or the six ImageViews from repeatButton to previousButton.
     * Swapped arguments of the same type compile and bind the wrong view.
     */
    protected FragmentPlayerBinding(android.databinding.DataBindingComponent bindingComponent, View root, int localFieldCount
        , RelativeLayout playerLayout
        , de.melmemex.flatnote.view.AlbumArtSlider albumArtSlider
        , FrameLayout frameContainer
        , ImageView repeatButton
        , ImageView shuffleButton
        , ImageView nextButton
        , ImageView pauseButton
        , ImageView playButton
        , ImageView previousButton
        , android.widget.FrameLayout albumArtShade
        , ScrollView scrollView
        , LinearLayout linearLayout
        , de.melmemex.flatnote.view.RippleFrame menuButton
        , android.widget.FrameLayout popupPanel
        , android.widget.FrameLayout controlPanel
        , de.melmemex.flatnote.view.RippleFrame optionButtonLeft
        , de.melmemex.flatnote.view.RippleFrame optionButtonRight
        , de.melmemex.flatnote.view.RippleFrame playlistButton
        , android.widget.RelativeLayout backgroundLayout
        , AppCompatButton searchButton
        , AppCompatButton searchButton2
        , AppCompatSeekBar seekBar
        , android.widget.FrameLayout infoLayout
        , ImageView albumArtView
        , TextView textView14
        , TextView textView4
        , TextView textView5
        , TextView albumText
        , TextView artistText
        , TextView elapsedTimeText
        , TextView trackCounterText
        , TextView lyricsText
        , TextView detailsText
        , TextView titleText
        , de.melmemex.flatnote.view.VisualizerView visualizerView
    ) {
        // localFieldCount goes unchanged to ViewDataBinding, which sizes its tracking of
        // observable fields from it; a subclass that watches no observable fields passes 0.
        super(bindingComponent, root, localFieldCount);
        // The assignments run in a different order from the parameters, and that is harmless
        // because every field is final and is set exactly once from the parameter of the same
        // name; a change must keep that name-to-name pairing.
        this.albumArtSlider = albumArtSlider;
        this.playerLayout = playerLayout;
        this.backgroundLayout = backgroundLayout;
        this.trackCounterText = trackCounterText;
        this.previousButton = previousButton;
        this.elapsedTimeText = elapsedTimeText;
        this.textView14 = textView14;
        this.popupPanel = popupPanel;
        this.albumText = albumText;
        this.scrollView = scrollView;
        this.lyricsText = lyricsText;
        this.optionButtonLeft = optionButtonLeft;
        this.infoLayout = infoLayout;
        this.searchButton = searchButton;
        this.artistText = artistText;
        this.controlPanel = controlPanel;
        this.textView4 = textView4;
        this.nextButton = nextButton;
        this.playlistButton = playlistButton;
        this.repeatButton = repeatButton;
        this.detailsText = detailsText;
        this.searchButton2 = searchButton2;
        this.optionButtonRight = optionButtonRight;
        this.playButton = playButton;
        this.visualizerView = visualizerView;
        this.albumArtShade = albumArtShade;
        this.albumArtView = albumArtView;
        this.frameContainer = frameContainer;
        this.seekBar = seekBar;
        this.titleText = titleText;
        this.linearLayout = linearLayout;
        this.menuButton = menuButton;
        this.shuffleButton = shuffleButton;
        this.textView5 = textView5;
        this.pauseButton = pauseButton;
    }
    /**
     * Subclasses receive the fragment here; the protected fragment field is the place the base
     * type provides for holding it.
     */
    public abstract void setFragment(@Nullable de.melmemex.flatnote.fragment.PlayerFragment fragment);
}
