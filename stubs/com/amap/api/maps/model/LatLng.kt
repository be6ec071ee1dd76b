// Stands for AMap's LatLng: a latitude/longitude pair in degrees.
package com.amap.api.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
