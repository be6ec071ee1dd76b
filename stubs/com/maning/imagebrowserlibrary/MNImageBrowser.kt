// Stand-in for MNImageBrowser (a full-screen image pager): only what this app calls.
package com.maning.imagebrowserlibrary

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/** Shows the image URLs full screen in a pager, loaded through the engine; a tap closes it. */
class MNImageBrowser private constructor(private val context: Context) {
    private var position = 0
    private var engine: ImageEngine? = null
    private var urls: List<String> = emptyList()
    private var fullScreen = false

    companion object {
        fun with(context: Context) = MNImageBrowser(context)
    }

    fun setCurrentPosition(position: Int) = apply { this.position = position }

    fun setImageEngine(engine: ImageEngine) = apply { this.engine = engine }

    fun setImageList(urls: ArrayList<String>) = apply { this.urls = urls }

    fun setFullScreenMode(fullScreen: Boolean) = apply { this.fullScreen = fullScreen }

    /** [view] is the view the browser opens from. */
    fun show(view: View) {
        // [view] supplies only the context here, and the browser is a plain dialog, whereas
        // MNImageBrowser opens its own activity.
        val dialog = Dialog(view.context,
            if (fullScreen) android.R.style.Theme_Black_NoTitleBar_Fullscreen else android.R.style.Theme_Black_NoTitleBar)
        val pager = ViewPager(context)
        pager.setBackgroundColor(Color.BLACK)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = urls.size

            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(context)
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                image.setOnClickListener { dialog.dismiss() }
                container.addView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                engine?.loadImage(context, urls[position], image)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        pager.currentItem = position
        dialog.setContentView(pager)
        dialog.show()
    }
}
