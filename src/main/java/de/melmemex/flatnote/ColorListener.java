package de.melmemex.flatnote;

/**
 * Told when the theme colours change, e.g. after new album art.
 */
public interface ColorListener {
    void onColorChanged(int color, int secondary, boolean animate);
}
