/*
 * Loads a person's photo into an ImageView with Glide. The image is center-cropped and shown
 * without animation, and the disk cache keeps both the original and the transformed image. Any
 * missing photo shows actor_no_photo.
 */
package com.galvaren.app.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galvaren.app.R;

public final class PersonImageLoader {

    private PersonImageLoader() {
    }

    public static void load(ImageView target, String photoUrl) {
        // An empty string, or the text null in any case and with surrounding spaces, loads the
        // drawable resource itself instead of a URL.
        Object source = !TextUtils.isEmpty(photoUrl)
                && !"null".equalsIgnoreCase(photoUrl.trim())
                ? photoUrl
                : R.drawable.actor_no_photo;

        Glide.with(target.getContext())
                .load(source)
                .placeholder(R.drawable.actor_no_photo)
                .error(R.drawable.actor_no_photo)
                .fallback(R.drawable.actor_no_photo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .centerCrop()
                .into(target);
    }
}
