/*
 * Glide module that asks Glide to decode images as ARGB_8888 where it can.
 */
package com.mivorio.dev476632.app478969;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {

        // Prefer ARGB_8888 when decoding images.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Empty, so no components are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
