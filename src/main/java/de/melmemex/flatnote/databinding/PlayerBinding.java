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
public abstract class PlayerBinding extends android.databinding.ViewDataBinding {

    // views
    @NonNull
    public final de.melmemex.flatnote.view.AlbumArtSlider albumArtSlider;
    @NonNull
    public final RelativeLayout playerLayout;
    @NonNull
    public final android.widget.RelativeLayout relativeLayoutS;
    @NonNull
    public final TextView textViewE;
    @NonNull
    public final ImageView imageViewI;
    @NonNull
    public final TextView textViewD;
    @NonNull
    public final TextView textViewY;
    @NonNull
    public final android.widget.FrameLayout frameN;
    @NonNull
    public final TextView textViewB;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final TextView textViewF;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame rippleFrameP;
    @NonNull
    public final android.widget.FrameLayout frameW;
    @NonNull
    public final AppCompatButton buttonT;
    @NonNull
    public final TextView textViewC;
    @NonNull
    public final android.widget.FrameLayout frameO;
    @NonNull
    public final TextView textViewZ;
    @NonNull
    public final ImageView imageViewF;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame rippleFrameR;
    @NonNull
    public final ImageView imageViewD;
    @NonNull
    public final TextView textViewG;
    @NonNull
    public final AppCompatButton buttonU;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame rippleFrameQ;
    @NonNull
    public final ImageView imageViewH;
    @NonNull
    public final de.melmemex.flatnote.view.VisualizerView visualizerView;
    @NonNull
    public final android.widget.FrameLayout frameJ;
    @NonNull
    public final ImageView imageViewX;
    @NonNull
    public final FrameLayout frameContainer;
    @NonNull
    public final AppCompatSeekBar seekBar;
    @NonNull
    public final TextView textViewH;
    @NonNull
    public final LinearLayout linearLayout;
    @NonNull
    public final de.melmemex.flatnote.view.RippleFrame rippleFrameM;
    @NonNull
    public final ImageView imageViewE;
    @NonNull
    public final TextView textViewA;
    @NonNull
    public final ImageView imageViewG;
    // variables
    protected de.melmemex.flatnote.fragment.PlayerFragment fragment;

    /**
     * Views are passed by position, and many neighbours share a type, such as the ten TextViews
     * from textViewY to textViewH or the six ImageViews from imageViewD to imageViewI. Swapped
     * arguments of the same type compile and bind the wrong view.
     */
    protected PlayerBinding(android.databinding.DataBindingComponent bindingComponent, View root, int localFieldCount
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
        this.relativeLayoutS = relativeLayoutS;
        this.textViewE = textViewE;
        this.imageViewI = imageViewI;
        this.textViewD = textViewD;
        this.textViewY = textViewY;
        this.frameN = frameN;
        this.textViewB = textViewB;
        this.scrollView = scrollView;
        this.textViewF = textViewF;
        this.rippleFrameP = rippleFrameP;
        this.frameW = frameW;
        this.buttonT = buttonT;
        this.textViewC = textViewC;
        this.frameO = frameO;
        this.textViewZ = textViewZ;
        this.imageViewF = imageViewF;
        this.rippleFrameR = rippleFrameR;
        this.imageViewD = imageViewD;
        this.textViewG = textViewG;
        this.buttonU = buttonU;
        this.rippleFrameQ = rippleFrameQ;
        this.imageViewH = imageViewH;
        this.visualizerView = visualizerView;
        this.frameJ = frameJ;
        this.imageViewX = imageViewX;
        this.frameContainer = frameContainer;
        this.seekBar = seekBar;
        this.textViewH = textViewH;
        this.linearLayout = linearLayout;
        this.rippleFrameM = rippleFrameM;
        this.imageViewE = imageViewE;
        this.textViewA = textViewA;
        this.imageViewG = imageViewG;
    }
    /**
     * Takes a nullable fragment. How a new value is stored and whether it triggers a rebind is
     * left to the subclass, which can use the protected fragment field.
     */
    public abstract void setFragment(@Nullable de.melmemex.flatnote.fragment.PlayerFragment fragment);
}
