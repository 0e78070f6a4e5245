/*
 * A Glide module that asks Glide to decode images as 32-bit ARGB_8888 and registers no extra
 * components.
 */
package com.evlanex.kicauburungcendetpikat;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer 32-bit color over reduced size
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps the components it sets up itself.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
