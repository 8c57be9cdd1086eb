package com.melrevik.nasthmaninatyadaf;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode images into 32-bit ARGB_8888 bitmaps by preference.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
