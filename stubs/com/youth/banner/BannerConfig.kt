// Stand-in for the Banner library's BannerConfig: only what this app calls.
package com.youth.banner

object BannerConfig {
    /** A banner without page indicator (the only style this stand-in draws). */
    const val NOT_INDICATOR = 0
}
