package com.mivorio.dev476632.app478969;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Changes only the decode format on the builder it receives.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {

        // Prefer ARGB_8888 when decoding images.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
