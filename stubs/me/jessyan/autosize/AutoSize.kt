// Stand-in for AndroidAutoSize's AutoSize and AutoSizeCompat: only what this app calls.
package me.jessyan.autosize

import android.app.Activity
import android.content.res.Resources
import android.util.DisplayMetrics
import me.jessyan.autosize.unit.Subunits

/**
 * Scales the density so the screen is the design width (in dp) wide, only while dp support is on;
 * sp follows while sp support is on too; the chosen subunit becomes one design pixel.
 */
object AutoSize {
    fun autoConvertDensityOfGlobal(activity: Activity) {
        val config = AutoSizeConfig.getInstance()
        config.readDesignWidth(activity)
        convert(activity.resources.displayMetrics)
        convert(activity.application.resources.displayMetrics)
    }

    @Suppress("DEPRECATION")
    internal fun convert(metrics: DisplayMetrics) {
        val config = AutoSizeConfig.getInstance()
        val units = config.unitsManager
        val width = config.designWidth
        if (width <= 0) return
        val system = Resources.getSystem().displayMetrics
        if (units.isSupportDP) {
            val density = metrics.widthPixels.toFloat() / width
            metrics.density = density
            metrics.densityDpi = (density * DisplayMetrics.DENSITY_DEFAULT).toInt()
            if (units.isSupportSP) metrics.scaledDensity = density * (system.scaledDensity / system.density)
        }
        // 1 mm = 1 design pixel: applyDimension(MM, v) = v * xdpi / 25.4
        if (units.supportSubunits == Subunits.MM) metrics.xdpi = metrics.widthPixels.toFloat() / width * 25.4f
    }
}

object AutoSizeCompat {
    fun autoConvertDensityOfGlobal(resources: Resources) = AutoSize.convert(resources.displayMetrics)
}
