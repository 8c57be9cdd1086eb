package com.melrevik.nasthmaninatyadaf;

/**
 * The styleable attribute arrays that the custom views read.
 */
final class ViewStyleables {

    private ViewStyleables() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
