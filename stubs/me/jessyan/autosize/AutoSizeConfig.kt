// Stand-in for AndroidAutoSize's AutoSizeConfig: only what this app calls.
package me.jessyan.autosize

import android.content.Context
import android.content.pm.PackageManager
import me.jessyan.autosize.unit.UnitsManager

class AutoSizeConfig private constructor() {
    val unitsManager = UnitsManager()

    /** The manifest's `design_width_in_dp` meta-data, 0 if absent or not read yet. */
    internal var designWidth = 0
        private set
    private var read = false

    internal fun readDesignWidth(context: Context) {
        if (read) return
        read = true
        val app = context.applicationContext ?: context
        designWidth = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getInt("design_width_in_dp", 0) ?: 0
    }

    companion object {
        private val instance = AutoSizeConfig()

        fun getInstance() = instance
    }
}
