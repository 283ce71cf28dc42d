/*
 * Shows a user avatar in an ImageView. Missing values and known no-avatar markers go straight to
 * the placeholder drawable. Any other value is cleaned by HtmlUtils.normalizeUrl and loaded by
 * Glide as a circle crop, with the same placeholder used while loading, on error and for a null
 * source.
 */
package com.galvaren.app.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.galvaren.app.R;

import java.util.Locale;

public final class AvatarLoader {
    private AvatarLoader() {
    }

    public static void load(ImageView target, String url) {
        if (target == null) {
            return;
        }
        if (url == null) {
            target.setImageResource(R.drawable.avatar_placeholder);
            return;
        }
        String raw = url.trim();
        String low = raw.toLowerCase(Locale.ROOT);
        // Markers are compared after trimming and lower-casing with Locale.ROOT, so " No_Avatar "
        // matches, and the English and Russian forms never trigger a network request.
        if (low.equals("no avatar")
                || low.equals("no_avatar")
                || low.equals("noavatar")
                || low.equals("нет аватара")
                || low.equals("нет_аватара")) {
            target.setImageResource(R.drawable.avatar_placeholder);
            return;
        }
        if (raw.isEmpty() || "0".equals(raw) || "null".equalsIgnoreCase(raw)) {
            target.setImageResource(R.drawable.avatar_placeholder);
            return;
        }
        String s = HtmlUtils.normalizeUrl(url);
        RequestBuilder<Drawable> rb = Glide.with(target).load(s);
        // The placeholder covers all three Glide cases: while the load runs, when it fails, and
        // when the normalized URL is null.
        rb.apply(new RequestOptions()
                .circleCrop()
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .fallback(R.drawable.avatar_placeholder));
        rb.into(target);
    }
}
