// Stand-in for the rarepebble colorpicker library: ColorPickerView, a view to pick a colour.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Locale;

/**
 * Picks a colour with sliders for hue, saturation, value and alpha and a hex field
 * (AARRGGBB or RRGGBB); a swatch on top shows the colour. a(boolean) shows or hides the alpha
 * slider, b(boolean) the hex field.
 */
public class ColorPickerView extends LinearLayout {

    private final View preview;
    private final SeekBar hue;
    private final SeekBar saturation;
    private final SeekBar value;
    private final SeekBar alpha;
    private final EditText hex;
    private int color;
    private boolean writingHex;

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);
        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        hue = addSlider(359);
        saturation = addSlider(100);
        value = addSlider(100);
        alpha = addSlider(255);
        hex = new EditText(context);
        hex.setSingleLine();
        hex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (writingHex || (s.length() != 6 && s.length() != 8)) {
                    return;
                }
                try {
                    show(Color.parseColor("#" + s), true, false);
                } catch (IllegalArgumentException e) {
                    // not a colour (yet): keep the last one
                }
            }
        });
        addView(hex);
        setColor(Color.WHITE);
    }

    public void setColor(int color) {
        show(color, true, true);
    }

    public int getColor() {
        return color;
    }

    /** Shows or hides the alpha slider. */
    public void a(boolean show) {
        alpha.setVisibility(show ? VISIBLE : GONE);
    }

    /** Shows or hides the hex field. */
    public void b(boolean show) {
        hex.setVisibility(show ? VISIBLE : GONE);
    }

    private SeekBar addSlider(int max) {
        SeekBar slider = new SeekBar(getContext());
        slider.setMax(max);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    float[] hsv = {hue.getProgress(), saturation.getProgress() / 100f, value.getProgress() / 100f};
                    show(Color.HSVToColor(alpha.getProgress(), hsv), false, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return slider;
    }

    /** Takes the colour as it is and shows it in the swatch and, as asked, the sliders and the hex text. */
    private void show(int color, boolean moveSliders, boolean writeHex) {
        this.color = color;
        preview.setBackgroundColor(color);
        if (moveSliders) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hue.setProgress(Math.round(hsv[0]));
            saturation.setProgress(Math.round(hsv[1] * 100));
            value.setProgress(Math.round(hsv[2] * 100));
            alpha.setProgress(Color.alpha(color));
        }
        if (writeHex) {
            writingHex = true;
            hex.setText(String.format(Locale.ROOT, "%08X", color));
            writingHex = false;
        }
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
