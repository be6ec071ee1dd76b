/*
 * Constant.LOCATION, the fix shared with the rest of the app, is shown at once if present, is
 * requested again on create and on relocate, and is replaced only by a successful result. Both
 * confirm and search wait until a fix exists. Every result leaves through finishWith, which always
 * takes province, city and region from that shared fix.
 */
package com.valtabex.android.common.location

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.amap.api.location.AMapLocation
import com.amap.api.services.core.PoiItem
import com.valtabex.android.common.Constant
import com.valtabex.android.common.R
import com.valtabex.android.common.base.BaseActivity
import kotlinx.android.synthetic.main.activity_location.*
import org.jetbrains.anko.toast

/**
 * 定位选择地址: 使用当前定位, 或搜索小区 ([CommunitySelectActivity]);
 * 返回 String 类型的 province, city, region, address, lat, lon
 */
class LocationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        setStatusBar(toolbar)
        back_layout.setOnClickListener { finish() }
        searchText.setOnClickListener {
            // Search also needs a fix, because finishWith later reads province, city and region
            // from it.
            if (Constant.LOCATION == null) toast("正在定位，请稍候")
            else startActivityForResult(Intent(this, CommunitySelectActivity::class.java), COMMUNITY_REQUEST)
        }
        confirm.setOnClickListener {
            val fix = Constant.LOCATION
            if (fix == null) toast("正在定位，请稍候")
            else finishWith(fix.address, fix.latitude, fix.longitude)
        }
        relocate.setOnClickListener { locate() }
        Constant.LOCATION?.let { show(it) }
        locate()
    }

    private fun locate() {
        locationTitle.text = "正在定位..."
        // The callback gets an AMapLocation, and error code 0 means success. On a failure, any
        // earlier fix is still shown, and the failure text appears only when no fix was ever
        // stored.
        location {
            if (it.errorCode == 0) Constant.LOCATION = it
            val fix = Constant.LOCATION
            if (fix != null) show(fix) else locationTitle.text = "定位失败，请点击重新定位"
        }
    }

    private fun show(fix: AMapLocation) {
        locationTitle.text = "${fix.province} ${fix.city} ${fix.district}"
        locationAddress.text = fix.address
    }

    private fun finishWith(address: String, lat: Double, lon: Double) {
        // Non-null here: confirm checks the fix first, search starts only once a fix exists, and
        // nothing in this activity resets it to null.
        val fix = Constant.LOCATION!!
        // Province, city and region always come from the device fix, even when the address and
        // coordinates come from a searched POI, so a POI in another district still carries the
        // fix's district.
        val data = Intent().putExtra("province", fix.province).putExtra("city", fix.city)
            .putExtra("region", fix.district).putExtra("address", address)
            .putExtra("lat", lat.toString()).putExtra("lon", lon.toString())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == COMMUNITY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            val poi = data.getParcelableExtra<PoiItem>(CommunitySelectActivity.COMMUNITY) ?: return
            // The address is the POI snippet followed directly by its title with no separator;
            // snippet "Road 5" and title "Park" give "Road 5Park". Coordinates come from the POI,
            // not from the fix.
            finishWith(poi.snippet + poi.title, poi.latLonPoint.latitude, poi.latLonPoint.longitude)
        }
    }

    companion object {
        private const val COMMUNITY_REQUEST = 202
    }
}
