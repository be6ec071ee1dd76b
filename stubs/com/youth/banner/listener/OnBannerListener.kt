// Stand-in for the Banner library's OnBannerListener: only what this app calls.
package com.youth.banner.listener

interface OnBannerListener {
    fun OnBannerClick(position: Int)
}
