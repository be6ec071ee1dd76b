/*
 * Lets the banner widget load each slide with Glide: the image is center-cropped into the
 * ImageView, and the placeholder icon is shown when loading fails.
 */
package com.valtabex.android.common

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.loader.ImageLoader

/**
 * Banner图片加载
 */
class BannerGlideImageLoader : ImageLoader() {
    override fun displayImage(context: Context, path: Any, imageView: ImageView) {
        Glide.with(context).load(path).apply(RequestOptions().centerCrop().error(R.mipmap.icon_placeholder)).into(imageView)
    }
}
