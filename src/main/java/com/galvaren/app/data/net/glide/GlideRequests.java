/*
 * RequestManager subclass that hands out GlideRequest builders. as() is overridden to build a
 * GlideRequest. The base manager routes asBitmap, asGif, asDrawable, asFile, every load and both
 * download methods through as(), so the overrides here only narrow the return type by casting.
 * Default options are always stored as GlideOptions: setRequestOptions wraps any other
 * RequestOptions before passing it on.
 */
package com.galvaren.app.data.net.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Extension of {@link RequestManager} that returns {@link GlideRequest}
 * builders and wraps request options in GlideOptions.
 */
@SuppressWarnings("unused")
public class GlideRequests extends RequestManager {
    /**
     * Arguments go straight to RequestManager, whose constructor also installs the Glide-wide
     * default options through setRequestOptions.
     */
    public GlideRequests(@NonNull Glide glide,
                         @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode,
                         @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Single factory for builders. The casts in the other methods rely on every base path ending
     * here.
     */
    @NonNull
    @Override
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * Merges the given options into the current defaults. The next method replaces them instead.
     * Both stay synchronized like the base methods they override.
     */
    @Override @SuppressWarnings("unchecked")
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * Replaces the defaults wholesale, which ends in setRequestOptions below and its wrapping.
     */
    @Override @SuppressWarnings("unchecked")
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    /**
     * Adds a listener that every later request from this manager receives.
     */
    @Override @SuppressWarnings("unchecked")
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
        return (GlideRequests) super.addDefaultRequestListener(listener);
    }

    /**
     * The base method calls as(Bitmap.class) and applies a bitmap decode option; the cast only
     * narrows the type.
     */
    @NonNull @Override @CheckResult
    public GlideRequest<Bitmap> asBitmap() { return (GlideRequest<Bitmap>) super.asBitmap(); }

    @NonNull @Override @CheckResult
    public GlideRequest<GifDrawable> asGif() { return (GlideRequest<GifDrawable>) super.asGif(); }

    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> asDrawable() { return (GlideRequest<Drawable>) super.asDrawable(); }

    /**
     * Each load overload starts from asDrawable, so the result is always typed
     * GlideRequest<Drawable>.
     */
    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) { return (GlideRequest<Drawable>) super.load(bitmap); }

    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) { return (GlideRequest<Drawable>) super.load(drawable); }

    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> load(@Nullable String string) { return (GlideRequest<Drawable>) super.load(string); }

    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> load(@Nullable Uri uri) { return (GlideRequest<Drawable>) super.load(uri); }

    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> load(@Nullable File file) { return (GlideRequest<Drawable>) super.load(file); }

    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> load(@DrawableRes @Nullable Integer resourceId) { return (GlideRequest<Drawable>) super.load(resourceId); }

    @NonNull @Override @CheckResult @Deprecated @SuppressWarnings("deprecation")
    public GlideRequest<Drawable> load(@Nullable URL url) { return (GlideRequest<Drawable>) super.load(url); }

    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> load(@Nullable byte[] model) { return (GlideRequest<Drawable>) super.load(model); }

    @NonNull @Override @CheckResult
    public GlideRequest<Drawable> load(@Nullable Object model) { return (GlideRequest<Drawable>) super.load(model); }

    /**
     * File request with download-only options applied, so the source is fetched into the disk
     * cache rather than decoded.
     */
    @NonNull @Override @CheckResult
    public GlideRequest<File> downloadOnly() { return (GlideRequest<File>) super.downloadOnly(); }

    /**
     * Same as downloadOnly followed by load(model).
     */
    @NonNull @Override @CheckResult
    public GlideRequest<File> download(@Nullable Object model) { return (GlideRequest<File>) super.download(model); }

    /**
     * File request that skips the memory cache.
     */
    @NonNull @Override @CheckResult
    public GlideRequest<File> asFile() { return (GlideRequest<File>) super.asFile(); }

    /**
     * Keeps the stored defaults of type GlideOptions, so options copied into new builders keep
     * that type.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // A plain RequestOptions is copied into a fresh GlideOptions. The object passed in is
            // not stored.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
