/*
 * Supplies drawables for image tags found by Html.fromHtml. Each source is normalized, and a
 * LevelListDrawable holding the placeholder at level 0 is returned at once. Glide then fills level
 * 1 asynchronously, scales the image to the TextView's content width, and sets the text again so
 * layout picks up the new size. The returned drawable and the Glide callback share that one
 * LevelListDrawable.
 */
package com.galvaren.app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class GlideImageGetter implements Html.ImageGetter {
    private final TextView textView;
    private final Context context;

    public GlideImageGetter(TextView textView, Context context) {
        this.textView = textView;
        // Only the application context is kept for Glide, so requests follow the application
        // lifecycle rather than an Activity's.
        this.context = context.getApplicationContext();
    }

    @Override
    public Drawable getDrawable(String source) {
        final String url = HtmlUtils.normalizeUrl(source);
        final LevelListDrawable ll = new LevelListDrawable();
        Drawable placeholder = textView.getResources().getDrawable(com.galvaren.app.R.drawable.avatar_placeholder);
        ll.addLevel(0, 0, placeholder);
        // The initial bounds come from the placeholder's intrinsic size, because a drawable with
        // default bounds would be laid out with zero size.
        ll.setBounds(0, 0, placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight());

        Glide.with(context)
                .load(url)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        final int maxW = getContentWidth();
                        int w = resource.getIntrinsicWidth();
                        int h = resource.getIntrinsicHeight();
                        if (w <= 0) w = maxW;
                        if (h <= 0) h = (int) (maxW * 0.56f);
                        // The image always fills the content width, scaled up or down. A 400x300
                        // image in a 1000 px wide view gets scale 2.5 and height 750. Unknown
                        // sizes fall back to the full width and a 0.56 height ratio, giving
                        // 1000x560.
                        final float scale = maxW / (float) w;
                        int targetH = (int) (h * scale);
                        if (targetH <= 0) targetH = (int) (maxW * 0.56f);

                        // From now on level 1 is drawn. The container and the image get the same
                        // bounds, so the span reserves the scaled height.
                        ll.addLevel(1, 1, resource);
                        ll.setLevel(1);
                        ll.setBounds(0, 0, maxW, targetH);
                        resource.setBounds(0, 0, maxW, targetH);

                        // Re-set the text so the view picks up the new drawable bounds
                        CharSequence t = textView.getText();
                        textView.setText(t);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {}
                });

        return ll;
    }

    private int getContentWidth() {
        int w = textView.getWidth();
        w -= textView.getPaddingLeft();
        w -= textView.getPaddingRight();
        // Before layout the width is 0, so the fallback is the screen width minus 16 dp on each
        // side. At 1080 px and density 3 this gives 1080 - 96 = 984. The result is never below 1.
        if (w > 0) return w;
        DisplayMetrics dm = textView.getResources().getDisplayMetrics();
        int sw = dm.widthPixels;
        int pad = (int) (16 * dm.density);
        return Math.max(1, sw - pad * 2);
    }
}
