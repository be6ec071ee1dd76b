// Stands for AMap search's LatLonPoint: a latitude/longitude pair in degrees.
package com.amap.api.services.core

class LatLonPoint(val latitude: Double, val longitude: Double)
