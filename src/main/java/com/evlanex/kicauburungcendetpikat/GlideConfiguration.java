package com.evlanex.kicauburungcendetpikat;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements a {
    /**
     * ARGB_8888 takes four bytes per pixel, twice what RGB_565 takes.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit color over reduced size
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
