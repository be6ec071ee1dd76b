/*
 * Gives the image browser library's ImageEngine plain Glide loading, with no crop and no error
 * placeholder, unlike the other Glide loaders here.
 */
package com.valtabex.android.common.imageloader

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.maning.imagebrowserlibrary.ImageEngine

/**
 * 图片浏览器的 Glide 加载
 */
class GlideImageEngine : ImageEngine {
    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }
}
