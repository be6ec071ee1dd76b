// Stands for AMap's map controller: keeps the markers and the camera it is given for its MapView to draw.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.MarkerOptions

class AMap internal constructor(private val view: MapView) {
    internal val markers = mutableListOf<MarkerOptions>()
    internal var camera: CameraPosition? = null

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
        view.invalidate()
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update.position
        view.invalidate()
    }
}
