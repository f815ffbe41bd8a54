/*
 * Glide module that sets the decode format to prefer ARGB_8888 when Glide is built and registers
 * no extra components.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 for decoded images
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay in place.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
