/*
 * Shows a destination, read from the lat and lng extras, as a marker on an AMap map. A bottom
 * dialog hands the same destination to the Baidu or Gaode navigation app. The activity drives the
 * map view's lifecycle: onCreate, onResume, onPause, onSaveInstanceState and onDestroy are each
 * forwarded to map, and map.onCreate runs before map.map is read. Missing extras default to 0.0.
 */
package com.valtabex.android.common.navigation

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View

import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.valtabex.android.common.R
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.startBaiduMapNavi
import com.valtabex.android.common.startGaoDeNavi

import kotlinx.android.synthetic.main.activity_navigation.*

import per.goweii.anylayer.AnimHelper
import per.goweii.anylayer.AnyLayer

class NavigationActivity : BaseActivity(){
    companion object{
        /**
         * Adds FLAG_ACTIVITY_NEW_TASK so that any Context, not only an Activity, can start this
         * screen. The lng and lat keys are the ones onCreate and the click handlers read back.
         */
        fun startActivity(context: Context, lng: Double, lat: Double) {
            Intent(context, NavigationActivity::class.java).let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.putExtra("lng", lng)
                it.putExtra("lat", lat)
                context.startActivity(it)
            }
        }
    }
    private lateinit var aMap: AMap
    /**
     * Holds the value stored by the location block at the end of onCreate, and stays null until
     * that block runs.
     */
    var location: AMapLocation? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        back.setOnClickListener {
            onBackPressed()
        }
        navigation.setOnClickListener {
            AnyLayer.with(this@NavigationActivity)
                    .contentView(R.layout.dialog_navigation_layout)
                    .backgroundColorRes(R.color.dialog_bg)
                    .gravity(Gravity.BOTTOM)
                    .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                        // Hiding the navigation button while the dialog is shown keeps it from
                        // opening a second dialog; onDismiss shows the button again.
                        override fun onShow(anyLayer: AnyLayer) {
                            navigation.visibility = View.GONE
                        }

                        override fun onDismiss(anyLayer: AnyLayer) {
                            navigation.visibility = View.VISIBLE
                        }
                    })
                    .contentAnim(object : AnyLayer.IAnim {
                        override fun inAnim(target: View): Animator {
                            return AnimHelper.createBottomInAnim(target)
                        }

                        override fun outAnim(target: View): Animator {
                            return AnimHelper.createBottomOutAnim(target)
                        }

                    })
                    .onClick(R.id.baiduNav, AnyLayer.OnLayerClickListener { layer, view ->
                        val wgsPos = location?.let { LatLng(it.latitude, it.longitude) }
                        // Reads the destination from the intent at click time, latitude first as
                        // the LatLng constructor expects.
                        val endPos = LatLng(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lng", 0.0))
                        this@NavigationActivity.startBaiduMapNavi(endPos, "目的地")
                        layer.dismiss()
                    })
                    .onClick(R.id.gaodeNav, AnyLayer.OnLayerClickListener { layer, view ->
                        val wgsPos = location?.let { LatLng(it.latitude, it.longitude) }
                        val endPos = LatLng(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lng", 0.0))
                        this@NavigationActivity.startGaoDeNavi(endPos, "目的地")
                        layer.dismiss()
                    })
                    .show()
        }
        // The map view gets onCreate with the saved state before its map object is fetched on the
        // next line.
        map.onCreate(savedInstanceState)
        aMap = map.map
        val latlng = LatLng(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lng", 0.0))
        aMap.addMarker(MarkerOptions().position(latlng).title(""))
        // Zoom level 15, tilt 0 and bearing 30, applied immediately by moveCamera rather than
        // animated.
        val zoomIn = CameraUpdateFactory.newCameraPosition(CameraPosition(latlng, 15f, 0f, 30f))
        aMap.moveCamera(zoomIn)
        location {
            location = it
        }
    }

    /**
     * Each lifecycle override calls super first and then forwards the same event to the map view.
     */
    override fun onDestroy() {
        super.onDestroy()
        map.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        map.onSaveInstanceState(outState)
    }
}
