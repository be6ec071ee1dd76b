// Stand-in for the Banner library's Banner (an image carousel): only what this app calls.
package com.youth.banner

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader

/** A ViewPager of images loaded through the given loader, turning every delay time when auto-play is on. */
class Banner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val pager = ViewPager(context)
    private var loader: ImageLoader? = null
    private var images: List<*> = emptyList<Any>()
    private var autoPlay = true
    private var delayTime = 2000
    private var bannerListener: OnBannerListener? = null
    /**
     * A touch does not pause this timer, unlike the library's Banner, which stops auto-play while
     * a finger is down.
     */
    private val turn = object : Runnable {
        override fun run() {
            val count = pager.adapter?.count ?: 0
            // From the last page this jumps back to the first with a visible backward scroll,
            // whereas the library pads the pages so the loop keeps running forward.
            if (count > 1) pager.currentItem = (pager.currentItem + 1) % count
            postDelayed(this, delayTime.toLong())
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImageLoader(loader: ImageLoader): Banner = apply { this.loader = loader }

    fun setImages(images: List<*>): Banner = apply { this.images = images }

    /** Only [BannerConfig.NOT_INDICATOR] is used, which is what this banner draws. */
    @Suppress("UNUSED_PARAMETER")
    fun setBannerStyle(style: Int): Banner = this

    fun isAutoPlay(autoPlay: Boolean): Banner = apply { this.autoPlay = autoPlay }

    fun setDelayTime(delayTime: Int): Banner = apply { this.delayTime = delayTime }

    fun setOnBannerListener(listener: OnBannerListener): Banner = apply { bannerListener = listener }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) = pager.addOnPageChangeListener(listener)

    fun start(): Banner {
        val shown = images.toList()
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = shown.size

            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(context)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                image.setOnClickListener { bannerListener?.OnBannerClick(position) }
                container.addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                loader?.displayImage(context, shown[position] ?: "", image)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        play()
        return this
    }

    private fun play() {
        removeCallbacks(turn)
        if (autoPlay && (pager.adapter?.count ?: 0) > 1) postDelayed(turn, delayTime.toLong())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        play()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(turn)
        super.onDetachedFromWindow()
    }
}
