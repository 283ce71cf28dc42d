package com.galvaren.app.data.net.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * Request options type that GlideRequests stores; plain RequestOptions are copied into one.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
