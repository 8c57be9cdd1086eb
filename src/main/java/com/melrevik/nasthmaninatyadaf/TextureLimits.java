package com.melrevik.nasthmaninatyadaf;

/**
 * Largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
