// Stands for AMap's MapView: the map renderer can't run here, so it draws no map; its AMap keeps the markers and camera.
package com.amap.api.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.View

class MapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val map = AMap()

    init {
        setBackgroundColor(Color.rgb(236, 234, 226))
    }

    // Lifecycle of the renderer: nothing to load or release.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle?) {}
}
