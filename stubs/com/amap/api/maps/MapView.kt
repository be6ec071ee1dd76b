// Stands for AMap's MapView: the map renderer can't run here, so it draws a dot per marker around the camera centre.
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.AttributeSet
import android.view.View

class MapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val map = AMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14 * resources.displayMetrics.scaledDensity }

    init {
        setBackgroundColor(Color.rgb(236, 234, 226))
    }

    // Lifecycle of the renderer: nothing to load or release.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle?) {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val camera = map.camera
        // Web-Mercator pixels per degree of longitude at this zoom (256 px tiles).
        val scale = 256 * Math.pow(2.0, (camera?.zoom ?: 3f).toDouble()) / 360 * resources.displayMetrics.density
        val lat0 = camera?.target?.latitude ?: 0.0
        val lng0 = camera?.target?.longitude ?: 0.0
        val dot = 6 * resources.displayMetrics.density
        for (m in map.markers) {
            val p = m.position ?: continue
            val x = (width / 2 + (p.longitude - lng0) * scale).toFloat()
            val y = (height / 2 - (mercator(p.latitude) - mercator(lat0)) * scale).toFloat()
            paint.color = Color.RED
            canvas.drawCircle(x, y, dot, paint)
            paint.color = Color.DKGRAY
            canvas.drawText(m.title, x + dot * 1.5f, y, paint)
        }
    }

    private fun mercator(lat: Double) =
        Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat.coerceIn(-85.0, 85.0)) / 2)))
}
