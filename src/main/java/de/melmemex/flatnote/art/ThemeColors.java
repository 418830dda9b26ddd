/*
 * Derives UI accent colours from album art. extractAccentColor takes a colour from a Palette of
 * the bitmap, or a fixed or neutral colour, and uses isDarkColor and isLightColor, which share one
 * weighted brightness, to keep the accent readable on the dark skin.
 */
package de.melmemex.flatnote.art;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;

@SuppressWarnings("ALL")
public class ThemeColors {
    /**
     * Shifts HSV value down by 0.2 and saturation up by 0.05 in absolute terms. HSVToColor pins
     * out-of-range values, so a value below 0.2 ends as black.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        hsv[2] -= 0.2f; // Darkens color by 20%
        hsv[1] += 0.05f; // Increases saturation by 5%

        return Color.HSVToColor(hsv);
    }

    /**
     * FixedColorEnabled takes priority, then a null bitmap gives neutralColor. Otherwise the
     * bitmap is shrunk to 32x32 before Palette runs, and the first present of vibrant, dark
     * vibrant, dark muted or neutral is taken. On the dark skin a dark result is re-picked from
     * vibrant, light vibrant, muted or neutral, and a light one is then dimmed by 0.35 in HSV
     * value.
     */
    public static int extractAccentColor(Context context, Bitmap bitmap) {
        int accentColor = 0;

        if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("FixedColorEnabled")) {
            // Override dominant color with fixed color
            accentColor = ((MyApplication)context.getApplicationContext()).getSettings().getInteger("FixedColor");
        } else if (bitmap == null) {
            accentColor = ContextCompat.getColor(context, R.color.neutralColor);
        } else {
            bitmap = Bitmap.createScaledBitmap(bitmap, 32, 32, false);

            Palette dominantColorPalette = Palette.from(bitmap).generate();

            accentColor = dominantColorPalette.getVibrantColor(dominantColorPalette.getDarkVibrantColor(
                    dominantColorPalette.getDarkMutedColor(ContextCompat.getColor(context, R.color.neutralColor))));

            if (((MyApplication)context.getApplicationContext()).getSettings().getBoolean("DarkSkinEnabled") && ThemeColors.isDarkColor(accentColor)) {
                accentColor = dominantColorPalette.getVibrantColor(dominantColorPalette.getLightVibrantColor(
                        dominantColorPalette.getMutedColor(ContextCompat.getColor(context, R.color.neutralColor))));


                if (ThemeColors.isLightColor(accentColor)) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(accentColor, hsv);

                    hsv[2] -= 0.35f; // Darkens color by 35%

                    accentColor = Color.HSVToColor(hsv);
                }
            }
        }

        return accentColor;
    }

    public static boolean isLightColor(int color) {
        if (Color.TRANSPARENT == color) {
            return true;
        }

        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        // Perceived brightness is sqrt(0.241R² + 0.691G² + 0.068B²): white gives 255, pure green
        // about 212 and pure red about 125, and 200 or more counts as light. Transparent counts as
        // light.
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        return brightness >= 200;
    }

    public static boolean isDarkColor(int color) {
        if (Color.TRANSPARENT == color) {
            return false;
        }

        // Same brightness as isLightColor; 57 or less is dark, so black at 0 is dark, while
        // transparent is never dark.
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        return brightness <= 57;
    }
}
