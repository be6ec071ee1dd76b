/*
 * Runs the address screens under Robolectric against the live backend. One test adds an address
 * from the list using a stubbed location fix and the region picker. One edits the default,
 * deletes, and selects an address through EventBus. One checks that incomplete input is refused
 * and that a missing fix blocks confirming. open records each controller in made, so made[0] is
 * the first screen opened, and close destroys them all. follow checks which activity a screen
 * started and opens it with that same intent.
 */
package com.valtabex.android.farmersmarket

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.bramevan.mall.model.UmsMemberReceiveAddress
import com.valtabex.android.common.Constant
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.location.LocationActivity
import com.valtabex.android.common.toRequestBody
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.my.address.AddressListActivity
import com.valtabex.android.farmersmarket.ui.my.address.AddressNewActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AddressJobsTest {
    private val made = mutableListOf<ActivityController<*>>()
    private val api get() = ApiServiceClient.apiService

    @After
    fun close() = made.forEach { it.destroy() }

    /**
     * A fresh empty Intent is the default when no extras are needed.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent = Intent()): T =
        Robolectric.buildActivity(c, i).setup().also { made += it }.get()

    private fun <T : Activity> follow(from: Activity, c: Class<T>): T {
        val i = shadowOf(from).nextStartedActivity
        // Checking the class first gives a clear failure when a screen starts the wrong activity.
        assertEquals(c.name, i.component!!.className)
        return open(c, i)
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * The server's address list for the current member.
     */
    private fun mine() = api.getAddressList().blockingFirst().data

    /**
     * Adds an address with fixed fields through the API and returns the saved server copy,
     * including its id.
     */
    private fun address(name: String, default: Int) = UmsMemberReceiveAddress().apply {
        this.name = name; phoneNumber = "13912345678"; province = "江苏省"; city = "南京市"; region = "玄武区"
        detailAddress = "中山路1号"; defaultStatus = default; latitude = ""; longitude = ""
    }.let { api.addAddress(it.toRequestBody()).blockingFirst().data }

    /** The region picker's three wheels and its confirm button, after a tap on the area row. */
    private fun picker(a: Activity): Pair<List<NumberPicker>, View> {
        // The tap shows the dialog. Its decor view is then walked depth-first to collect every
        // view.
        click(a, R.id.area)
        val all = mutableListOf<View>()
        fun walk(v: View) {
            all += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        // The wheels come in tree order and are used as province, city and district. The confirm
        // button is found by its text.
        return all.filterIsInstance<NumberPicker>() to all.first { it is TextView && it.text == "确定" }
    }

    /**
     * Setting value in code does not notify a NumberPicker's listener. The private listener is
     * therefore read by reflection and called with the old and new values, as a user scroll would.
     * A missing listener skips the call.
     */
    private fun turn(p: NumberPicker, to: Int) {
        val old = p.value
        p.value = to
        ReflectionHelpers.getField<NumberPicker.OnValueChangeListener>(p, "mOnValueChangeListener")?.onValueChange(p, old, to)
    }

    @Test
    fun addAnAddressFromTheListWithLocationAndRegionPicker() {
        TestHost.newMember()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // A stubbed fix in the global Constant.LOCATION, at Shenzhen coordinates, that
        // LocationActivity shows.
        Constant.LOCATION = AMapLocation(Location("amap").apply { latitude = 22.54; longitude = 113.95 }).apply {
            province = "广东省"; city = "深圳市"; district = "南山区"; address = "科技园路8号"
        }
        val list = open(AddressListActivity::class.java)
        click(list, R.id.right_text)
        val new = follow(list, AddressNewActivity::class.java)
        new.findViewById<EditText>(R.id.name).setText("李四")
        new.findViewById<EditText>(R.id.mobile).setText("13912345678")
        click(new, R.id.address)
        // Peeked rather than taken, so the request can be answered below while follow still
        // consumes it.
        val request = shadowOf(new).peekNextStartedActivityForResult().intent
        val location = follow(new, LocationActivity::class.java)
        TestHost.waitUntil { location.findViewById<TextView>(R.id.locationTitle).text != "正在定位..." }
        assertEquals("广东省 深圳市 南山区", location.findViewById<TextView>(R.id.locationTitle).text.toString())
        click(location, R.id.confirm)
        // Hands the location screen's result back to the address form as its activity result.
        shadowOf(new).receiveResult(request, shadowOf(location).resultCode, shadowOf(location).resultIntent)
        assertEquals("科技园路8号", new.findViewById<TextView>(R.id.address).text.toString())
        val (wheels, ok) = picker(new)
        // The region data loads asynchronously. The test waits until the province wheel holds its
        // three entries.
        TestHost.waitUntil { wheels[0].displayedValues?.size == 3 }
        turn(wheels[0], 1)
        turn(wheels[1], 3)
        ok.performClick()
        // Province 1 with city 3 leaves an empty district, hence the trailing space.
        assertEquals("广东省 东莞市 ", new.findViewById<TextView>(R.id.area).text.toString())
        click(new, R.id.area)
        // The same wheels are reused. Changing the province refills the city wheel, and changing
        // the city refills the district wheel.
        turn(wheels[0], 2)
        assertEquals(listOf("杭州市", "宁波市"), wheels[1].displayedValues.toList())
        turn(wheels[1], 1)
        assertEquals(listOf("海曙区", "江北区", "鄞州区"), wheels[2].displayedValues.toList())
        turn(wheels[2], 2)
        ok.performClick()
        assertEquals("浙江省 宁波市 鄞州区", new.findViewById<TextView>(R.id.area).text.toString())
        click(new, R.id.right_text)
        TestHost.waitUntil { new.isFinishing }
        val saved = mine().single()
        // The region comes from the picker but the detail address and latitude come from the
        // location fix. The member's first address is saved as default without touching the
        // switch.
        assertEquals(listOf("浙江省", "宁波市", "鄞州区", "科技园路8号", "22.54", 1),
            listOf(saved.province, saved.city, saved.region, saved.detailAddress, saved.latitude, saved.defaultStatus))
        // made[0] is the list. Resuming it lets it reload the new address.
        made[0].pause().resume()
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        TestHost.waitUntil { (rv.adapter as AddressListActivity.Adapter).data.isNotEmpty() }
        val row = allRows(rv).single()
        assertEquals("浙江省 宁波市 鄞州区 科技园路8号", row.findViewById<TextView>(R.id.address).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.is_default).visibility)
    }

    /**
     * Set by on while this test object is registered with EventBus.
     */
    private var selected: Any? = null

    @Subscribe
    fun on(e: EventMessage) {
        if (e.state == EventMessage.EventState.ADDRESS_SELECTED) selected = e.`object`
    }

    @Test
    fun editMakesTheOnlyDefaultThenDeleteAndSelect() {
        TestHost.newMember()
        val home = address("王五", 1)
        val work = address("赵六", 0)
        val list = open(AddressListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        TestHost.waitUntil { (rv.adapter as AddressListActivity.Adapter).data.size == 2 }
        // Row 1 is the second address added, the non-default one.
        allRows(rv)[1].findViewById<View>(R.id.edit).performClick()
        val edit = follow(list, AddressNewActivity::class.java)
        TestHost.waitUntil { edit.findViewById<EditText>(R.id.name).text.toString() == "赵六" }
        assertEquals("编辑收货地址", edit.findViewById<TextView>(R.id.action_bar_title).text.toString())
        edit.findViewById<EditText>(R.id.name).setText("赵六六")
        // Toggling default on one address must leave it as the only default; the check below
        // expects the other to drop to 0.
        click(edit, R.id.default_address)
        click(edit, R.id.right_text)
        TestHost.waitUntil { edit.isFinishing }
        assertEquals(listOf("王五" to 0, "赵六六" to 1), mine().map { it.name to it.defaultStatus })
        made[0].pause().resume()
        TestHost.waitUntil { (rv.adapter as AddressListActivity.Adapter).data[1].name == "赵六六" }
        assertEquals(listOf(View.GONE, View.VISIBLE), allRows(rv).map { it.findViewById<View>(R.id.is_default).visibility })

        // Opens the editor directly with the id, to delete the non-default address.
        val del = open(AddressNewActivity::class.java, Intent().putExtra(Constant.ID, work.id))
        click(del, R.id.del_address)
        // The confirm dialog's button lives in the editor's own window.
        del.window.decorView.findViewById<View>(R.id.ok).performClick()
        TestHost.waitUntil { del.isFinishing }
        assertEquals(listOf(home.id), mine().map { it.id })

        // Unregistered in finally so later tests do not feed selected.
        EventBus.getDefault().register(this)
        try {
            allRows(rv)[0].performClick()
            // In normal mode a row tap posts nothing and the list stays open.
            assertTrue(selected == null && !list.isFinishing)
            // With isSelect=1, a row tap posts ADDRESS_SELECTED carrying the address and closes
            // the list.
            val pick = open(AddressListActivity::class.java, Intent().putExtra("isSelect", 1))
            val prv = pick.findViewById<RecyclerView>(R.id.recycler_view)
            TestHost.waitUntil { (prv.adapter as AddressListActivity.Adapter).data.isNotEmpty() }
            allRows(prv)[0].performClick()
            assertEquals(home.id, (selected as UmsMemberReceiveAddress).id)
            assertTrue(pick.isFinishing)
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun blankOrMalformedFieldsAreNotSavedAndLocatingWithoutAFixSaysSo() {
        TestHost.newMember()
        // No fix, so the location screen must report failure.
        Constant.LOCATION = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val new = open(AddressNewActivity::class.java)
        click(new, R.id.right_text)
        // Saving a blank form shows two toasts. showedToast finds the first, and the latest is the
        // second.
        assertTrue(ShadowToast.showedToast("请填写收件人"))
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast())
        new.findViewById<EditText>(R.id.name).setText("李四")
        // Ten digits, one short, so the mobile number is refused.
        new.findViewById<EditText>(R.id.mobile).setText("1391234567")
        // Area and address are set directly, bypassing the picker and the location screen.
        new.findViewById<TextView>(R.id.area).text = "江苏省 南京市 玄武区"
        new.findViewById<TextView>(R.id.address).text = "中山路1号"
        click(new, R.id.right_text)
        assertTrue(ShadowToast.showedToast("请填写正确的联系方式"))
        assertTrue(!new.isFinishing && mine().isEmpty())

        val location = open(LocationActivity::class.java)
        TestHost.waitUntil { location.findViewById<TextView>(R.id.locationTitle).text == "定位失败，请点击重新定位" }
        click(location, R.id.confirm)
        // Without a fix, confirming only shows a toast and the screen stays open.
        assertEquals("正在定位，请稍候", ShadowToast.getTextOfLatestToast())
        assertTrue(!location.isFinishing)
    }
}
