// Stands for AMap's CameraPosition: the map centre, zoom level, tilt and bearing.
package com.amap.api.maps.model

class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float)
