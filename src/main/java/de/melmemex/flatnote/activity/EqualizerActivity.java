/*
 * Builds an audio-effects screen whose controls drive the equalizer, bass boost, virtualizer and
 * reverb objects returned by getPlaybackService(), and stores every choice in the app settings so
 * it can be restored. onCreate inflates the layout and wires the three enable switches;
 * syncPlayerService then calls setupEffectControls, which builds one seek bar per equalizer band
 * before the preset spinner is set up, because the preset code reads and moves those bars. Band
 * levels travel between seek bars and the equalizer with an offset of bandMin, and the preset
 * spinner's extra last entry stands for custom band levels. setColors tints the app bar, the seek
 * bars and the checked switches toward the theme colour.
 */
package de.melmemex.flatnote.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.databinding.EqualizerActivityBinding;

import java.util.ArrayList;

/**
 * Equalizer screen
 */
public class EqualizerActivity extends NowPlayingActivity {
    /**
     * Inflated in onCreate, before any setup method or listener uses it.
     */
    EqualizerActivityBinding equalizerBinding;

    /**
     * Holds one bar per equalizer band, indexed by band number. It stays null until
     * setupEqualizerBands runs, which is why setColors checks it.
     */
    AppCompatSeekBar[] bandSeekBars = null;

    /**
     * Band bars are built first because setupPresets loops over bandSeekBars and would hit a null
     * array otherwise.
     */
    private void setupEffectControls() {
        setupEqualizerBands();
        // When not even a temporary equalizer could be made, setupEqualizerBands has closed the
        // screen, and setupPresets would fail the same way.
        if (isFinishing()) return;
        setupPresets();
        setupBassBoost();
        setupVirtualizer();
        setupReverb();
    }

    /**
     * Fills the reverb spinner and restores it. A spinner position is passed straight to
     * PresetReverb as the preset number.
     */
    private void setupReverb() {
        final AppCompatSpinner spinner = equalizerBinding.reverbSpinner;

        ArrayList<String> bankNames = new ArrayList<>();

        //order has to be constant as the value is saved as int
        bankNames.add(getString(R.string.EQRVNone));
        // The list follows PresetReverb's preset numbering (none = 0 up to plate = 6), so a
        // position doubles as the preset value.
        bankNames.add(getString(R.string.EQRVSmallRoom));
        bankNames.add(getString(R.string.EQRVMediumRoom));
        bankNames.add(getString(R.string.EQRVLargeRoom));
        bankNames.add(getString(R.string.EQRVMediumHall));
        bankNames.add(getString(R.string.EQRVLargeHall));
        bankNames.add(getString(R.string.EQRVPlateHall));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, bankNames);
        spinner.setAdapter(adapter);

        // Fires for user choices and also for the restoring setSelection at the end of this
        // method, so the saved preset is pushed to the effect on start-up.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long idx) {

                PresetReverb reverb = getPlaybackService().getReverb();
                if (reverb != null) {
                    short preset = (short) position;

                    try {
                        reverb.setPreset(preset);

                        // Only a real reverb enables the effect; choosing None (position 0) sets
                        // the none preset but does not change the enabled flag.
                        if (position > 0) {
                            reverb.setEnabled(true);
                        }

                    } catch (Exception e) {
                        Log.e("EQ", "Couldn't init REVERB!");
                    }
                }
                ((MyApplication) getApplication()).getSettings().setInteger("ReverbValue", position);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // The restored index is selected, and the listener above then applies it.
        int reverb = ((MyApplication) getApplication()).getSettings().getInteger("ReverbValue");
        spinner.setSelection(reverb);
    }

    private void setupBassBoost() {
        // BassBoost strength runs from 0 to 1000, so the bar maps one to one; the label shows
        // tenths, e.g. 555 -> "55%".
        equalizerBinding.bassBoostSeekBar.setMax(1000);
        equalizerBinding.bassBoostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                equalizerBinding.bassBoostValue.setText(progress / 10 + "%");

                // Strength is applied on every progress change, including the programmatic
                // setProgress below, which is how the saved value reaches the effect.
                BassBoost bb = getPlaybackService().getBassBoost();
                if (bb != null) {
                    try {
                        bb.setStrength((short) progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Persisted only when the finger lifts, not on every step of a drag.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((MyApplication) getApplication()).getSettings().setInteger("BassBoostValue", seekBar.getProgress());
            }
        });

        // The stored int is turned into a short through its decimal text; a value outside the
        // short range would throw NumberFormatException.
        short strength = Short.parseShort("" + ((MyApplication) getApplication()).getSettings().getInteger("BassBoostValue"));

        equalizerBinding.bassBoostSeekBar.setProgress(strength);
        equalizerBinding.bassBoostValue.setText(strength / 10 + "%");

    }

    private void setupVirtualizer() {
        // Same 0..1000 strength scale and tenths-as-percent label as the bass boost bar.
        equalizerBinding.virtualizerSeekBar.setMax(1000);
        equalizerBinding.virtualizerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                equalizerBinding.virtualizerValue.setText(progress / 10 + "%");
                // Strength and virtualization mode are both re-applied on each progress change,
                // including the restore below.
                Virtualizer vz = getPlaybackService().getVirtualizer();
                if (vz != null) {
                    try {
                        vz.setStrength((short) progress);

                        // try binaural first, fall back to transaural if it is refused
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !vz.forceVirtualizationMode(Virtualizer.VIRTUALIZATION_MODE_BINAURAL)) {
                            vz.forceVirtualizationMode(Virtualizer.VIRTUALIZATION_MODE_TRANSAURAL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((MyApplication) getApplication()).getSettings().setInteger("VirtualizerValue", seekBar.getProgress());
            }
        });

        short strength = Short.parseShort("" + ((MyApplication) getApplication()).getSettings().getInteger("VirtualizerValue"));

        equalizerBinding.virtualizerSeekBar.setProgress(strength);
        equalizerBinding.virtualizerValue.setText(strength / 10 + "%");
    }

    /**
     * Lists the device presets plus one final "user" entry. An index equal to the preset count
     * means custom band levels.
     */
    private void setupPresets() {
        Equalizer eq = getPlaybackService().getEqualizer();
        if (eq == null) {
            // With no service equalizer, a temporary one on session 0 is used only to read preset
            // names, band ranges and levels.
            eq = new Equalizer(0, 0);
        }

        short nrOfPresets = eq.getNumberOfPresets();
        ArrayList<String> presetNames = new ArrayList<String>();
        for (short i = 0; i < nrOfPresets; i++) {
            presetNames.add(eq.getPresetName(i));
        }

        // The user entry always sits last: with 10 presets, positions 0..9 are presets and 10 is
        // user.
        presetNames.add(getString(R.string.EQUser));

        AppCompatSpinner spinner = equalizerBinding.presetSpinner;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, presetNames);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long idx) {

                // Uses the service equalizer, not the temporary one, so a missing one is reported
                // instead of silently changing a throwaway object.
                Equalizer eq = getPlaybackService().getEqualizer();

                if (eq == null) {
                    Toast.makeText(EqualizerActivity.this, "Error loading eq presets!", Toast.LENGTH_SHORT).show();
                    Log.e("EQ", "Error loading eq presets!");
                } else {
                    // Bar progress is level minus bandMin: with a range of -1500..1500 millibels,
                    // a level of 300 shows as progress 1800.
                    short bandMin = eq.getBandLevelRange()[0];


                    // Selecting the user entry skips usePreset and leaves the current band levels
                    // in place; the position is saved either way.
                    if (position < getPlaybackService().getEqualizer().getNumberOfPresets()) {
                        try {
                            eq.usePreset((short) position);
                        } catch (Exception e) {
                            Log.e("EQ", "Error setting equalizer preset: " + e.getMessage());
                        }

                        // These setProgress calls are not from the user, so the band listeners do
                        // not write the levels back.
                        for (int b = 0; b < bandSeekBars.length; b++) {
                            bandSeekBars[b].setProgress(eq.getBandLevel((short) b) - bandMin);
                        }
                    }

                    ((MyApplication) getApplication()).getSettings().setInteger("EQ_PRESET", position);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });


        // Restores the saved preset index; it is either a device preset or the user entry.
        short bandMin = eq.getBandLevelRange()[0];
        short value = Short.parseShort("" + ((MyApplication) getApplication()).getSettings().getInteger("EQ_PRESET"));
        if (value < eq.getNumberOfPresets()) {
            eq.usePreset(value);
            // Selects the user entry for now; the final setSelection at the end of this method
            // selects the saved index.
            spinner.setSelection(eq.getNumberOfPresets(), true);

            // The bars show levels from eq, which may be the temporary equalizer, so the preset is
            // also applied to the service equalizer below.
            for (int b = 0; b < bandSeekBars.length; b++) {
                bandSeekBars[b].setProgress(eq.getBandLevel((short) b) - bandMin);
            }


            Equalizer equalizer = getPlaybackService().getEqualizer();
            if (equalizer != null) {
                try {
                    equalizer.usePreset(value);
                } catch (Exception e) {
                    Log.e("EQ", "Error setting equalizer Values: " + e.getMessage());
                }
            }

        } else {
            // Custom levels are the band count and per-band millibel values written by a band
            // bar's onStopTrackingTouch. The loop stops at whichever is smaller, the bar count or
            // the saved band count.
            int bands = ((MyApplication) getApplication()).getSettings().getInteger("EQBands");

            for (int b = 0; b < bandSeekBars.length && b < bands; b++) {
                bandSeekBars[b].setProgress(((MyApplication) getApplication()).getSettings().getInteger("EQBandValue" + b) - bandMin);

                Equalizer equalizer = getPlaybackService().getEqualizer();
                if (equalizer != null) {
                    try {
                        // The level is rebuilt from the bar's progress, which the seek bar keeps
                        // within 0..max, so it stays inside the band range.
                        equalizer.setBandLevel((short) b, (short) (bandSeekBars[b].getProgress() + bandMin));
                    } catch (Exception e) {
                        Log.e("EQ", "Error setting equalizer Values: " + e.getMessage());
                    }
                }
            }
        }

        // If selecting the saved index throws, the last (user) entry is selected instead, and any
        // error from that is ignored.
        try {
            equalizerBinding.presetSpinner.setSelection(value);
        } catch (Exception e) {
            try {
                equalizerBinding.presetSpinner.setSelection(equalizerBinding.presetSpinner.getCount() - 1);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Rebuilds the band area: one vertical column per band, each with a frequency label over a
     * min-label/seek-bar/max-label row.
     */
    private void setupEqualizerBands() {
        equalizerBinding.eqBarLayout.removeAllViews();

        Equalizer eq = getPlaybackService().getEqualizer();
        if (eq == null) {
            try {
                // If even a temporary equalizer cannot be created, the screen closes;
                // setupEffectControls checks isFinishing for this case.
                eq = new Equalizer(0, 0);
            } catch (Exception e) {
                Toast.makeText(this, "Unkown error occured", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        try {
            // Switches to the first preset before reading levels; setupPresets later re-applies
            // the saved preset or custom levels.
            eq.usePreset((short) 0);
        } catch (Exception e) {
            Log.e("EQ", "Error setting equalizer preset: " + e.getMessage());
        }

        short bands = eq.getNumberOfBands();
        // Levels are in millibels, so the labels divide by 100: -1500 shows as "-15 dB".
        final short bandMin = eq.getBandLevelRange()[0];
        final short bandMax = eq.getBandLevelRange()[1];

        bandSeekBars = new AppCompatSeekBar[bands];

        for (short i = 0; i < bands; i++) {
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            param.weight = 1;
            ll.setLayoutParams(param);


            TextView bandLabel = new TextView(this);
            bandLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            bandLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz: 60000 -> "60 Hz".
            bandLabel.setText(eq.getCenterFreq(i) / 1000 + " Hz");
            ll.addView(bandLabel);


            LinearLayout llSeekBar = new LinearLayout(this);
            llSeekBar.setOrientation(LinearLayout.HORIZONTAL);

            TextView minDbLabel = new TextView(this);
            minDbLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            minDbLabel.setText(bandMin / 100 + " dB");

            TextView maxDbLabel = new TextView(this);
            maxDbLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            maxDbLabel.setText(bandMax / 100 + " dB");

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;


            AppCompatSeekBar bar = new AppCompatSeekBar(this);
            bandSeekBars[i] = bar;
            bar.setLayoutParams(layoutParams);
            // Progress 0 maps to bandMin; with -1500..1500 the bar runs 0..3000.
            bar.setMax(bandMax - bandMin);

            // A final copy of the loop index, for use inside the listener.
            final short bandIndex = i;

            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Touching any band switches the spinner to the user entry. Its listener then
                // saves that position without applying a preset.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //select the user preset (last entry)
                    equalizerBinding.presetSpinner.setSelection(equalizerBinding.presetSpinner.getAdapter().getCount() - 1, true);
                }

                // Saves the band count and every band level as read back from the service
                // equalizer, which setupPresets uses to restore custom levels.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Equalizer equalizer = getPlaybackService().getEqualizer();
                    if (equalizer == null) {
                        return;
                    }
                    try {
                        short bands = equalizer.getNumberOfBands();

                        ((MyApplication) getApplication()).getSettings().setInteger("EQBands", (int) bands);

                        for (short i = 0; i < bands; i++) {
                            ((MyApplication) getApplication()).getSettings().setInteger("EQBandValue" + i, (int) equalizer.getBandLevel(i));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags are applied; programmatic moves from the preset code are skipped.
                    // Progress 1800 with bandMin -1500 sets 300 millibels.
                    if (fromUser) {
                        Equalizer equalizer = getPlaybackService().getEqualizer();
                        if (equalizer == null) {
                            return;
                        }
                        try {
                            equalizer.setBandLevel(bandIndex, (short) (progress + bandMin));
                        } catch (Exception e) {
                            Log.e("EQ", "Error setting equalizer Values: " + e.getMessage());
                        }
                    }
                }
            });


            // The row places the min label, the stretching bar (weight 1) and the max label side
            // by side.
            llSeekBar.addView(minDbLabel);
            llSeekBar.addView(bar);
            llSeekBar.addView(maxDbLabel);
            ll.addView(llSeekBar);

            equalizerBinding.eqBarLayout.addView(ll);
        }

    }

    @Override
    public void setColors(int primaryColor, int statusColor, final boolean animated) {
        super.setColors(primaryColor, statusColor, animated);

        // The animation starts from whatever getPrimaryColor returns once the superclass call has
        // run.
        final int initColor = this.getPrimaryColor();

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), initColor, primaryColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                // A translucent skin replaces the animated colour: transparent when dark, or black
                // with alpha 64 of 255 otherwise. On Lollipop and later the shadow is also
                // removed.
                boolean isTransparent = ((MyApplication) getApplication()).getSettings().getBoolean("TranslucentSkinEnabled");
                if(!isTransparent) {
                    equalizerBinding.appBar.setBackgroundColor((Integer) animator.getAnimatedValue());
                }else{
                    if(((MyApplication) getApplication()).getSettings().getBoolean("DarkSkinEnabled")){
                        equalizerBinding.appBar.setBackgroundColor(Color.TRANSPARENT);
                    }else {
                        equalizerBinding.appBar.setBackgroundColor(Color.BLACK);
                        equalizerBinding.appBar.getBackground().setAlpha(64);
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        equalizerBinding.appBar.setElevation(0);
                    }
                }

                // setColors can run before the band bars are built, hence the null check.
                if (bandSeekBars != null) {
                    for (int i = 0; i < bandSeekBars.length; i++) {
                        bandSeekBars[i].getThumb().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
                        bandSeekBars[i].getProgressDrawable().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                    }
                }

                equalizerBinding.bassBoostSeekBar.getThumb().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
                equalizerBinding.bassBoostSeekBar.getProgressDrawable().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);

                equalizerBinding.virtualizerSeekBar.getThumb().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
                equalizerBinding.virtualizerSeekBar.getProgressDrawable().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);

                // Only checked switches are tinted, matching the switch listeners that clear the
                // filter when unchecked.
                if(equalizerBinding.equalizerSwitch.isChecked()){
                    equalizerBinding.equalizerSwitch.getThumbDrawable().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                }
                if(equalizerBinding.bassBoostSwitch.isChecked()){
                    equalizerBinding.bassBoostSwitch.getThumbDrawable().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                }
                if(equalizerBinding.virtualizerSwitch.isChecked()){
                    equalizerBinding.virtualizerSwitch.getThumbDrawable().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                }

            }

        });
        // A duration of 0 jumps straight to the final colour.
        colorAnimation.setDuration(animated ? 400 : 0);
        colorAnimation.start();
    }

    /**
     * Effect controls are built here, after the superclass sync, since every setup step reads its
     * effects through getPlaybackService().
     */
    @Override
    public void syncPlayerService() {
        super.syncPlayerService();

        setupEffectControls();
    }

    @Override
    public void onBackPressed() {
        // As the task root, back opens the library screen instead of leaving the app; posting with
        // 0 delay runs it after the current event finishes.
        if (isTaskRoot()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(EqualizerActivity.this, LibraryActivity.class);
                    finish();
                    startActivity(mainIntent);
                }
            }, 0);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated into the parent layout's base container and attached to it.
        equalizerBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_equalizer, getBinding().baseContainer, true);
        equalizerBinding.setActivity(this);

        setSupportActionBar(equalizerBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        equalizerBinding.toolbar.setSubtitle(R.string.EQEQualizer);

        // Each switch is set before its listener is attached, so restoring the state neither
        // writes settings nor touches the effect.
        equalizerBinding.equalizerSwitch.setChecked(((MyApplication)getApplication()).getSettings().getBoolean("EQEnabled"));
        equalizerBinding.equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication) getApplication()).getSettings().setBoolean("EQEnabled", isChecked);
                Equalizer equalizer = getPlaybackService().getEqualizer();
                if (equalizer != null) {
                    equalizer.setEnabled(isChecked);
                }
                if (isChecked) {
                    equalizerBinding.equalizerSwitch.getThumbDrawable().setColorFilter(getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
                } else {
                    equalizerBinding.equalizerSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        equalizerBinding.bassBoostSwitch.setChecked(((MyApplication)getApplication()).getSettings().getBoolean("BassBoost"));
        equalizerBinding.bassBoostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication) getApplication()).getSettings().setBoolean("BassBoost", isChecked);
                BassBoost bassBoost = getPlaybackService().getBassBoost();
                if(bassBoost != null) {
                    try {
                        bassBoost.setEnabled(isChecked);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isChecked) {
                    equalizerBinding.bassBoostSwitch.getThumbDrawable().setColorFilter(getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
                } else {
                    equalizerBinding.bassBoostSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });

        equalizerBinding.virtualizerSwitch.setChecked(((MyApplication)getApplication()).getSettings().getBoolean("Virtualizer"));
        equalizerBinding.virtualizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication) getApplication()).getSettings().setBoolean("Virtualizer", isChecked);
                Virtualizer vz = getPlaybackService().getVirtualizer();
                if(vz != null) {
                    try {
                        vz.setEnabled(isChecked);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isChecked) {
                    equalizerBinding.virtualizerSwitch.getThumbDrawable().setColorFilter(getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
                } else {
                    equalizerBinding.virtualizerSwitch.getThumbDrawable().clearColorFilter();
                }
            }
        });
    }

    /**
     * Called when interacting with the toolbar
     * @param item toolbar item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow goes through onBackPressed, so it gets the same task-root
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
