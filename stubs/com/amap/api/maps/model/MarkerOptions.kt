// Stands for AMap's MarkerOptions: where a marker goes and its title.
package com.amap.api.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String = ""
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String) = apply { this.title = title }
}
