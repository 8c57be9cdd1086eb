/*
 * Looks up the theme's accent colour and formats colours as hex text.
 */
package com.melrevik.nasthmaninatyadaf;

import android.content.Context;

final class AppColors {

    private AppColors() {
    }

    static int getAccentColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorAccent);
    }

    /**
     * A colour written as #RRGGBB.
     */
    static String getColorName(Context context, int color) {
        // Masking drops alpha: 0x80FF0000 gives #FF0000.
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
