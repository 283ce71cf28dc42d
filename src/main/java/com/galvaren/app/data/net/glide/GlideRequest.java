/*
 * Narrows Glide's RequestBuilder so that every option and load call returns GlideRequest rather
 * than the plain base type, which keeps chained calls on this subtype. Each override calls the
 * superclass and casts the result back. The cast holds because the base methods return either this
 * builder or a clone of it, and a clone keeps the runtime class. Builders are created by
 * GlideRequests.as through the four-argument constructor. The copy constructor derives a
 * File-typed builder in getDownloadOnlyRequest.
 */
package com.galvaren.app.data.net.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Extension of {@link RequestBuilder} that supports `GlideOptions`.
 */
@SuppressWarnings({"unused", "deprecation"})
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType>
        implements Cloneable {
    // Copy constructor that takes over another builder's state under a new transcode class.
    // getDownloadOnlyRequest uses it to retype this request as File.
    GlideRequest(@NonNull Class<TranscodeType> transcodeClass,
                 @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    // Main constructor, reached from GlideRequests.as with that manager's Glide instance, itself
    // and its context.
    GlideRequest(@NonNull Glide glide,
                 @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass,
                 @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    // Hook the base class uses for its download-only paths. Overriding it keeps the derived File
    // request a GlideRequest as well.
    @NonNull
    @CheckResult
    @Override
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // DOWNLOAD_ONLY_OPTIONS is the base class constant. apply here resolves to the override
        // below, so the result is already GlideRequest<File> with no further cast.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    /* ======== Delegates: each method calls super and casts to GlideRequest ======== */

    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) { return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier); }
    // Each method from here to clone adds no behaviour of its own. Only the return type changes,
    // so a new base option needs a matching cast override here or chains lose the subtype.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) { return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag); }
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> useAnimationPool(boolean flag) { return (GlideRequest<TranscodeType>) super.useAnimationPool(flag); }
    // With true, a resource that is not already cached makes the request fail instead of fetching
    // the source.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) { return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag); }
    // Chooses which of the source and transformed data are written to and read from disk.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy s) { return (GlideRequest<TranscodeType>) super.diskCacheStrategy(s); }
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> priority(@NonNull Priority priority) { return (GlideRequest<TranscodeType>) super.priority(priority); }
    // Placeholder shown while the load runs. The int overload takes a drawable resource id
    // instead.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> placeholder(@Nullable Drawable d) { return (GlideRequest<TranscodeType>) super.placeholder(d); }
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> placeholder(@DrawableRes int id) { return (GlideRequest<TranscodeType>) super.placeholder(id); }
    // Fallback shown when the model passed to load is null, as opposed to error, which covers a
    // failed load.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> fallback(@Nullable Drawable d) { return (GlideRequest<TranscodeType>) super.fallback(d); }
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> fallback(@DrawableRes int id) { return (GlideRequest<TranscodeType>) super.fallback(id); }
    // Drawable shown when the load fails. The id overload below takes a resource id.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> error(@Nullable Drawable d) { return (GlideRequest<TranscodeType>) super.error(d); }
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> error(@DrawableRes int id) { return (GlideRequest<TranscodeType>) super.error(id); }
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) { return (GlideRequest<TranscodeType>) super.theme(theme); }
    // With true, the memory cache is bypassed for this request; the disk cache still follows
    // diskCacheStrategy.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) { return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip); }
    // Fixes the target size in pixels instead of measuring the view. The one-argument form below
    // uses the same value for both width and height, so override(200) means 200 by 200.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> override(int w, int h) { return (GlideRequest<TranscodeType>) super.override(w, h); }
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> override(int s) { return (GlideRequest<TranscodeType>) super.override(s); }
    // The key is mixed into the cache key, so changing it makes earlier cached entries for the
    // same model miss.
    @NonNull @CheckResult @Override public GlideRequest<TranscodeType> signature(@NonNull Key key) { return (GlideRequest<TranscodeType>) super.signature(key); }
    // Sets any typed Option. Options take part in the cache key much as the signature does.
    @NonNull @CheckResult @Override public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) { return (GlideRequest<TranscodeType>) super.set(option, value); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> decode(@NonNull Class<?> dc) { return (GlideRequest<TranscodeType>) super.decode(dc); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) { return (GlideRequest<TranscodeType>) super.encodeFormat(format); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> encodeQuality(int quality) { return (GlideRequest<TranscodeType>) super.encodeQuality(quality); }
    // Picks the video frame to decode, given in microseconds.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> frame(long frameTime) { return (GlideRequest<TranscodeType>) super.frame(frameTime); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) { return (GlideRequest<TranscodeType>) super.format(format); }
    // Keeps bitmaps out of the hardware config, for callers that need to read their pixels.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> disallowHardwareConfig() { return (GlideRequest<TranscodeType>) super.disallowHardwareConfig(); }
    // Decides how the source is scaled down while decoding relative to the target size.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) { return (GlideRequest<TranscodeType>) super.downsample(strategy); }
    // Timeout in milliseconds for network fetches.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> timeout(int timeout) { return (GlideRequest<TranscodeType>) super.timeout(timeout); }
    // The optional variants apply the transform only where the resource type supports it and skip
    // it otherwise. The plain variants such as centerCrop require it and fail for unsupported
    // types.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> optionalCenterCrop() { return (GlideRequest<TranscodeType>) super.optionalCenterCrop(); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> centerCrop() { return (GlideRequest<TranscodeType>) super.centerCrop(); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> optionalFitCenter() { return (GlideRequest<TranscodeType>) super.optionalFitCenter(); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> fitCenter() { return (GlideRequest<TranscodeType>) super.fitCenter(); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> optionalCenterInside() { return (GlideRequest<TranscodeType>) super.optionalCenterInside(); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> centerInside() { return (GlideRequest<TranscodeType>) super.centerInside(); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> optionalCircleCrop() { return (GlideRequest<TranscodeType>) super.optionalCircleCrop(); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> circleCrop() { return (GlideRequest<TranscodeType>) super.circleCrop(); }
    // A single transformation replaces any set earlier.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> t) { return (GlideRequest<TranscodeType>) super.transform(t); }
    // With several, they run in the order given as one combined transformation.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... t) { return (GlideRequest<TranscodeType>) super.transform(t); }
    // Deprecated alias of the varargs transform above; it still narrows the return type.
    @NonNull @SuppressWarnings("unchecked") @Override @CheckResult @Deprecated public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... t) { return (GlideRequest<TranscodeType>) super.transforms(t); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> t) { return (GlideRequest<TranscodeType>) super.optionalTransform(t); }
    @NonNull @Override @CheckResult public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> c, @NonNull Transformation<Y> t) { return (GlideRequest<TranscodeType>) super.optionalTransform(c, t); }
    @NonNull @Override @CheckResult public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> c, @NonNull Transformation<Y> t) { return (GlideRequest<TranscodeType>) super.transform(c, t); }
    // Drops every transformation set so far, including ones from earlier apply calls.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> dontTransform() { return (GlideRequest<TranscodeType>) super.dontTransform(); }
    // Turns off the transition animation when the resource is shown.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> dontAnimate() { return (GlideRequest<TranscodeType>) super.dontAnimate(); }
    // Freezes these options. Later option calls throw unless autoClone is on, in which case each
    // call works on a copy.
    @NonNull @Override public GlideRequest<TranscodeType> lock() { return (GlideRequest<TranscodeType>) super.lock(); }
    // Locks the options and turns on auto-cloning, so later option calls return modified copies
    // and leave this builder unchanged.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> autoClone() { return (GlideRequest<TranscodeType>) super.autoClone(); }
    // Merges the given options into this builder. Values set in the argument override those
    // already here.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> o) { return (GlideRequest<TranscodeType>) super.apply(o); }
    @NonNull @Override @CheckResult @SuppressWarnings("unchecked") public GlideRequest<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> options) { return (GlideRequest<TranscodeType>) super.transition(options); }
    // Replaces every listener added before, and null clears them. addListener below appends
    // instead.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> l) { return (GlideRequest<TranscodeType>) super.listener(l); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> l) { return (GlideRequest<TranscodeType>) super.addListener(l); }
    // A separate request to start only if this one fails. Null removes it.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> b) { return (GlideRequest<TranscodeType>) super.error(b); }
    // Starts a load of the given model if this one fails, built from this request's settings.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> error(@Nullable Object o) { return (GlideRequest<TranscodeType>) super.error(o); }
    // Runs the given request alongside this one and shows its result until the full resource
    // arrives.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> b) { return (GlideRequest<TranscodeType>) super.thumbnail(b); }
    // Made final because @SafeVarargs is only allowed on methods that cannot be overridden.
    @SafeVarargs @Override @NonNull @CheckResult public final GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... b) { return (GlideRequest<TranscodeType>) super.thumbnail(b); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> thumbnail(@Nullable List<RequestBuilder<TranscodeType>> b) { return (GlideRequest<TranscodeType>) super.thumbnail(b); }
    // Deprecated: loads the same model at the given fraction of the target size as the thumbnail.
    @NonNull @Override @CheckResult @Deprecated public GlideRequest<TranscodeType> thumbnail(float s) { return (GlideRequest<TranscodeType>) super.thumbnail(s); }
    // The runtime type of model selects the loader. Null ends in the fallback or error drawable
    // rather than an exception at this call.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> load(@Nullable Object model) { return (GlideRequest<TranscodeType>) super.load(model); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) { return (GlideRequest<TranscodeType>) super.load(bitmap); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> load(@Nullable Drawable d) { return (GlideRequest<TranscodeType>) super.load(d); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> load(@Nullable String s) { return (GlideRequest<TranscodeType>) super.load(s); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> load(@Nullable Uri uri) { return (GlideRequest<TranscodeType>) super.load(uri); }
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> load(@Nullable File file) { return (GlideRequest<TranscodeType>) super.load(file); }
    // Takes an Android drawable resource id.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> load(@DrawableRes @Nullable Integer res) { return (GlideRequest<TranscodeType>) super.load(res); }
    @NonNull @Override @CheckResult @Deprecated @SuppressWarnings("deprecation") public GlideRequest<TranscodeType> load(@Nullable URL url) { return (GlideRequest<TranscodeType>) super.load(url); }
    // Unless caching was set earlier on this builder, byte array loads skip both the memory and
    // the disk cache, since the bytes carry no stable key.
    @NonNull @Override @CheckResult public GlideRequest<TranscodeType> load(@Nullable byte[] model) { return (GlideRequest<TranscodeType>) super.load(model); }
    // Copies the builder with its options and keeps the GlideRequest type, so a template request
    // can be reused for several loads.
    @NonNull @SuppressWarnings("CheckResult") @Override public GlideRequest<TranscodeType> clone() { return (GlideRequest<TranscodeType>) super.clone(); }
}
