// Stands for AMap's CameraUpdate: a camera move to apply.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition

class CameraUpdate internal constructor(val position: CameraPosition)
