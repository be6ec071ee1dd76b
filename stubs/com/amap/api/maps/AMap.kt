// Stands for AMap's map controller: keeps the markers and the camera it is given.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.MarkerOptions

class AMap internal constructor() {
    internal val markers = mutableListOf<MarkerOptions>()
    internal var camera: CameraPosition? = null

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update.position
    }
}
