package com.melrevik.nasthmaninatyadaf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from theme attributes.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The colour an attribute of the context's theme names, or 0 when it names none.
     */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The resource an attribute of the context's theme names, or 0 when it names none.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context loadTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a (themed) context.
     */
    static int getForegroundColor(Context themed) {
        TypedArray attrs = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return attrs.getColor(0, Color.BLACK);
        } finally {
            attrs.recycle();
        }
    }

    /**
     * The active colour at the theme's disabled alpha.
     */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
