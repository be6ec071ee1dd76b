/*
 * Shows a list of image address strings, one item_image view per string, loading each one into its
 * image view with Glide.
 */
package com.valtabex.android.common.imageloader

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valtabex.android.common.R

/**
 * 图片列表 (图片地址)
 */
class ImageAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_image) {
    override fun convert(helper: BaseViewHolder, item: String) {
        val view = helper.getView<ImageView>(R.id.image)
        // Center-crop fills the image view, and a failed or invalid address shows the placeholder
        // icon instead of leaving the view empty.
        Glide.with(view.context).load(item).apply(RequestOptions().centerCrop().error(R.mipmap.icon_placeholder)).into(view)
    }
}
