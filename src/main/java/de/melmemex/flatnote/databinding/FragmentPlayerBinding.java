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

/**
 * Holds the views of the player layout. A subclass supplies the views through the constructor and
 * implements setFragment.
 */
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
     * from textViewY to textViewH or the six ImageViews from imageViewD to imageViewI. Swapped
     * arguments of the same type compile and bind the wrong view.
     */
    protected FragmentPlayerBinding(android.databinding.DataBindingComponent bindingComponent, View root, int localFieldCount
        , RelativeLayout playerLayout
        , de.melmemex.flatnote.view.AlbumArtSlider albumArtSlider
        , FrameLayout frameContainer
        , ImageView imageViewD
        , ImageView imageViewE
        , ImageView imageViewF
        , ImageView imageViewG
        , ImageView imageViewH
        , ImageView imageViewI
        , android.widget.FrameLayout frameJ
        , ScrollView scrollView
        , LinearLayout linearLayout
        , de.melmemex.flatnote.view.RippleFrame rippleFrameM
        , android.widget.FrameLayout frameN
        , android.widget.FrameLayout frameO
        , de.melmemex.flatnote.view.RippleFrame rippleFrameP
        , de.melmemex.flatnote.view.RippleFrame rippleFrameQ
        , de.melmemex.flatnote.view.RippleFrame rippleFrameR
        , android.widget.RelativeLayout relativeLayoutS
        , AppCompatButton buttonT
        , AppCompatButton buttonU
        , AppCompatSeekBar seekBar
        , android.widget.FrameLayout frameW
        , ImageView imageViewX
        , TextView textViewY
        , TextView textViewZ
        , TextView textViewA
        , TextView textViewB
        , TextView textViewC
        , TextView textViewD
        , TextView textViewE
        , TextView textViewF
        , TextView textViewG
        , TextView textViewH
        , de.melmemex.flatnote.view.VisualizerView visualizerView
    ) {
        // localFieldCount is the number of observable fields the subclass tracks, and it is
        // forwarded unchanged.
        super(bindingComponent, root, localFieldCount);
        // Fields are assigned by name, so the order here does not need to follow the parameter
        // order. Each view is stored as passed, so the @NonNull on the fields holds only if
        // callers pass real views.
        this.albumArtSlider = albumArtSlider;
        this.playerLayout = playerLayout;
        this.backgroundLayout = relativeLayoutS;
        this.trackCounterText = textViewE;
        this.previousButton = imageViewI;
        this.elapsedTimeText = textViewD;
        this.textView14 = textViewY;
        this.popupPanel = frameN;
        this.albumText = textViewB;
        this.scrollView = scrollView;
        this.lyricsText = textViewF;
        this.optionButtonLeft = rippleFrameP;
        this.infoLayout = frameW;
        this.searchButton = buttonT;
        this.artistText = textViewC;
        this.controlPanel = frameO;
        this.textView4 = textViewZ;
        this.nextButton = imageViewF;
        this.playlistButton = rippleFrameR;
        this.repeatButton = imageViewD;
        this.detailsText = textViewG;
        this.searchButton2 = buttonU;
        this.optionButtonRight = rippleFrameQ;
        this.playButton = imageViewH;
        this.visualizerView = visualizerView;
        this.albumArtShade = frameJ;
        this.albumArtView = imageViewX;
        this.frameContainer = frameContainer;
        this.seekBar = seekBar;
        this.titleText = textViewH;
        this.linearLayout = linearLayout;
        this.menuButton = rippleFrameM;
        this.shuffleButton = imageViewE;
        this.textView5 = textViewA;
        this.pauseButton = imageViewG;
    }
    /**
     * Takes a nullable fragment. How a new value is stored and whether it triggers a rebind is
     * left to the subclass, which can use the protected fragment field.
     */
    public abstract void setFragment(@Nullable de.melmemex.flatnote.fragment.PlayerFragment fragment);
}
