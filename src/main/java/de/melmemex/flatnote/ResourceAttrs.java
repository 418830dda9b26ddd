package de.melmemex.flatnote;

/**
 * The attribute sets that views read from their layout XML.
 */
public final class ResourceAttrs {
    public static final class RippleFrameStyleable {
        /** rippleColor, rippleInBounds, rippleInContainer, in this order. */
        public static final int[] RippleFrame = R.styleable.RippleFrame;
    }
}
