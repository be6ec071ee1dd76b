/*
 * Robolectric tests for three screens from the common package: QR scanning, map navigation and
 * community search. Each test builds an activity with Robolectric.buildActivity, drives its views
 * directly, and reads outcomes through shadows: the result code and intent, the next started
 * activity, and the latest toast. frame draws a QR image for the scanner view to decode. layout
 * gives a RecyclerView a fixed size so that rows exist to click and scrolling can trigger paging.
 * Navigation needs location permissions granted before the activity starts for a fix to arrive;
 * one test swaps the RxJava io scheduler to hold work until after the screen is destroyed.
 */
package com.valtabex.android.farmersmarket

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.amap.api.location.AMapLocation
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.PoiItem
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valtabex.android.common.Constant
import com.valtabex.android.common.location.CommunitySelectActivity
import com.valtabex.android.common.navigation.NavigationActivity
import com.valtabex.android.common.scan.QRCodeActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns a 240 by 240 white bitmap. With non-null text, the ZXing QR matrix for that text is
     * painted black pixel by pixel; with null, the frame stays blank and holds nothing to decode.
     */
    private fun frame(text: String?): Bitmap {
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // The elvis return hands back the plain white bitmap when text is null, so the encode is
        // skipped.
        val bits = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) } ?: return bitmap
        // BitMatrix get(x, y) is true for dark modules. The matrix is requested at the same 240 by
        // 240 size as the bitmap, so coordinates map one to one.
        for (x in 0 until 240) for (y in 0 until 240) if (bits[x, y]) bitmap.setPixel(x, y, Color.BLACK)
        return bitmap
    }

    /**
     * Measures and lays out the list at exactly 1080 by 300 pixels. Without a layout pass a
     * RecyclerView has no child views, so getChildAt and scrollBy would find nothing.
     */
    private fun layout(rv: RecyclerView) = rv.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 300)
    }

    @Test
    fun aScannedCodeComesBackUnderQrcodeCode() {
        val controller = Robolectric.buildActivity(QRCodeActivity::class.java, Intent(app, QRCodeActivity::class.java)).setup()
        val scan = controller.get()
        val camera = scan.findViewById<ZXingView>(R.id.qr_code_view)
        // A blank frame must not end the screen; only a decoded code may finish it.
        camera.decodeFrame(frame(null))
        assertTrue(!scan.isFinishing)
        camera.decodeFrame(frame("https://example.com/table/12"))
        assertTrue(scan.isFinishing)
        // The decoded text must come back unchanged in the result intent under
        // QRCodeActivity.QRCODE_CODE.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertEquals("https://example.com/table/12", shadowOf(scan).resultIntent.getStringExtra(QRCodeActivity.QRCODE_CODE))
        controller.destroy()
    }

    @Test
    fun navigationShowsTheDestinationAndHandsOffToBaiduOrGaode() {
        // Permissions are granted before the screen starts so it can obtain a location; the later
        // waitUntil depends on that fix arriving.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // startActivity takes longitude first and latitude second, so (118.78, 32.04) appears on
        // the map as LatLng(32.04, 118.78).
        NavigationActivity.startActivity(app, 118.78, 32.04)
        val controller = Robolectric.buildActivity(NavigationActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val nav = controller.get()
        val map = nav.findViewById<MapView>(R.id.map).map
        assertEquals(listOf(LatLng(32.04, 118.78)), map.markers.map { it.position })
        assertEquals(LatLng(32.04, 118.78), map.camera!!.target)
        TestHost.waitUntil { nav.location != null }
        val button = nav.findViewById<View>(R.id.navigation)
        // Each choice must hide the navigation button while the chooser is open. The button must
        // show again once a target is picked and the looper has run for one second.
        fun choose(id: Int) {
            button.performClick()
            assertEquals(View.GONE, button.visibility)
            nav.window.decorView.findViewById<View>(id).performClick()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(View.VISIBLE, button.visibility)
        }
        choose(R.id.baiduNav)
        val baidu = shadowOf(nav).nextStartedActivity
        assertEquals("com.baidu.BaiduMap", baidu.`package`)
        assertTrue(baidu.dataString!!, baidu.dataString!!.startsWith("bdapp://map/direction?destination=latlng:32.04"))
        // The Baidu destination carries converted coordinates. From 32.04, 118.78 the expected
        // values are 32.046178 and 118.786452, about 0.0062 and 0.0065 higher, checked to within
        // 1e-5.
        val bd09 = baidu.dataString!!.substringAfter("latlng:").substringBefore("|").split(",").map { it.toDouble() }
        assertEquals(32.046178, bd09[0], 1e-5)
        assertEquals(118.786452, bd09[1], 1e-5)
        choose(R.id.gaodeNav)
        // With no Gaode package installed, the choice only shows a toast asking the user to
        // install it. After installPackage registers com.autonavi.minimap, the same choice starts
        // an intent aimed at that package.
        assertEquals("请先下载安装高德地图客户端", ShadowToast.getTextOfLatestToast())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        choose(R.id.gaodeNav)
        val gaode = shadowOf(nav).nextStartedActivity
        assertEquals("com.autonavi.minimap", gaode.`package`)
        // Unlike the Baidu link, this one passes the destination unconverted, as dlat=32.04 and
        // dlon=118.78.
        assertTrue(gaode.dataString!!, gaode.dataString!!.contains("dlat=32.04&dlon=118.78"))
        controller.destroy()
    }

    @Test
    fun navigationHandsOffBeforeAFixAndAClosedScreenTakesNone() {
        // No permissions are granted yet, so the screen has no location. Choosing Baidu must still
        // launch the hand-off while location is null.
        NavigationActivity.startActivity(app, 118.78, 32.04)
        val intent = shadowOf(app).nextStartedActivity
        val waiting = Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().get()
        waiting.findViewById<View>(R.id.navigation).performClick()
        waiting.window.decorView.findViewById<View>(R.id.baiduNav).performClick()
        assertEquals(null to "com.baidu.BaiduMap", waiting.location to shadowOf(waiting).nextStartedActivity.`package`)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val io = TestScheduler()
        // Work scheduled on the io scheduler now waits on this TestScheduler until triggerActions.
        // That lets the activity below be created and destroyed before any of that work runs.
        RxJavaPlugins.setIoSchedulerHandler { io }
        val closed = Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().destroy().get()
        // Cleared right after the screen is built, so later scheduling uses the default again;
        // work queued during setup stays on the test scheduler.
        RxJavaPlugins.setIoSchedulerHandler(null)
        // Queued io work and main-looper callbacks run only after destroy. A destroyed screen must
        // then still have a null location.
        io.triggerActions()
        ShadowLooper.idleMainLooper()
        assertEquals(null, closed.location)
    }

    @Test
    fun communitySearchNearTheLocationPagesAndReturnsThePick() {
        // Set before the screen is built so the search has a position and a city code to start
        // from.
        Constant.LOCATION = AMapLocation(Location("amap").apply { latitude = 31.2304; longitude = 121.4737 }).apply { cityCode = "021" }
        val controller = Robolectric.buildActivity(CommunitySelectActivity::class.java, Intent(app, CommunitySelectActivity::class.java)).setup()
        val search = controller.get()
        val rv = search.findViewById<RecyclerView>(R.id.recycler)
        val adapter = rv.adapter as CommunitySelectActivity.CommunityAdapter
        // The first page holds 20 results. Scrolling far past the end after layout loads the next
        // page and brings the list to 22. All 22 poiIds must be distinct, so no page repeats a
        // row.
        TestHost.waitUntil { adapter.data.size == 20 }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        layout(rv).scrollBy(0, 100000)
        TestHost.waitUntil { adapter.data.size == 22 }
        assertEquals(22, adapter.data.map { it.poiId }.distinct().size)

        // A query with no match must empty the list.
        search.findViewById<EditText>(R.id.searchEdit).setText("无此小区")
        TestHost.waitUntil { adapter.data.isEmpty() }
        // Two edits in quick succession; the list must end with the three results for the second
        // text, in this order.
        search.findViewById<EditText>(R.id.searchEdit).apply { setText("小"); setText("小区") }
        TestHost.waitUntil { adapter.data.isNotEmpty() }
        assertEquals(listOf("人民广场花园小区", "闸北阳光小区", "宝山翠湖小区"), adapter.data.map { it.title })
        // Clicking the first row must finish the screen with RESULT_OK and return the picked
        // PoiItem under the extra community.
        layout(rv).getChildAt(0).performClick()
        assertTrue(search.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        assertEquals("P01", shadowOf(search).resultIntent.getParcelableExtra<PoiItem>("community")!!.poiId)
        controller.destroy()
    }
}
