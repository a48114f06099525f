package com.bririlia.songandlrics.wahyudev;

/**
 * Attribute sets of the app's views.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {
        /** aspectMode flags, heightRatio, relativeTo (an ancestor's id), widthRatio: indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
