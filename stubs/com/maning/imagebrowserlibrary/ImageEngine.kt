// Stand-in for MNImageBrowser's ImageEngine: only what this app calls.
package com.maning.imagebrowserlibrary

import android.content.Context
import android.widget.ImageView

interface ImageEngine {
    fun loadImage(context: Context, url: String, imageView: ImageView)
}
