package com.mivorio.dev455392.app1038549;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 stores four bytes per pixel, keeping full colour and alpha.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 for decoded images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
