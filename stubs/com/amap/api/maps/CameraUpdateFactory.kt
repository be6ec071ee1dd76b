// Stands for AMap's CameraUpdateFactory.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition

/**
 * Only newCameraPosition exists, unlike AMap's factory.
 */
object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}
