/*
 * Hosts four bottom tabs, each backed by a fragment, and switches between them in response to taps
 * and to posted EventMessage objects. currentTabIndex holds the last tab the user was allowed
 * onto: the cart and profile tabs are refused while Constant.IS_LOGIN is false, and onResume puts
 * the layout back on the stored tab. Messages either move to a fixed tab or open an order,
 * product, list or web screen from the data they carry. The back key must be pressed twice within
 * two seconds to close the app.
 */
package com.valtabex.android.farmersmarket.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.entity.TabEntity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.ui.homepage.HomeNewDishesActivity
import com.valtabex.android.farmersmarket.ui.homepage.HomePageFragment
import com.valtabex.android.farmersmarket.ui.homepage.HomeRecommendedActivity
import com.valtabex.android.farmersmarket.ui.homepage.ProductListActivity
import com.valtabex.android.farmersmarket.ui.homepage.WebActivity
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.my.MyFragment
import com.valtabex.android.farmersmarket.ui.my.order.OrderDetailsActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ShoppingCartFragment
import com.valtabex.android.farmersmarket.ui.sort.SortFragment
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class MainActivity : BaseActivity() {

    /**
     * Last tab the user was allowed onto; refused taps, onResume and the event handler all set the
     * layout back to this value.
     */
    private var currentTabIndex = 0
    /**
     * Time in milliseconds of the back press that last showed the exit hint; it starts at zero, so
     * the first press always shows the hint.
     */
    private var firstTime: Long = 0

    /**
     * The titles, both icon arrays and mFragments are matched by index, so tab i uses entry i of
     * each, and adding a tab needs an entry in all four.
     */
    private val mTitles = arrayOf("首页", "分类", "购物车", "我的")
    private val mIconUnselectIds = arrayOf(
            R.mipmap.icon_homepage_unselect, R.mipmap.icon_sort_unselect,
            R.mipmap.icon_shoppingcart_unselect, R.mipmap.icon_my_unselect)
    private val mIconSelectedIds = arrayOf(
            R.mipmap.icon_homepage_selected, R.mipmap.icon_sort_selected,
            R.mipmap.icon_shoppingcart_selected, R.mipmap.icon_my_selected)
    private val mFragments = arrayListOf<Fragment>(HomePageFragment(),
            SortFragment(), ShoppingCartFragment(), MyFragment())



    private val mTabEntities = ArrayList<CustomTabEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        registerEvent()
        // Builds one TabEntity per title, so both icon arrays must be at least as long as mTitles
        // or the indexing throws.
        for (i in mTitles.indices) {
            mTabEntities.add(TabEntity(mTitles[i], mIconSelectedIds[i], mIconUnselectIds[i]))
        }

        tabLayout.setTabData(mTabEntities, this, R.id.content_layout, mFragments)
        tabLayout.currentTab = currentTabIndex
        tabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Positions 2 and 3 hold ShoppingCartFragment and MyFragment; without a login the
                // tap is undone by setting currentTab back to the stored index, and
                // currentTabIndex is left unchanged.
                if (position == 2 || position == 3) {
                    if (!Constant.IS_LOGIN) {
                        toast("请先登录")
                        startActivity<LoginActivity>()
                        tabLayout.currentTab = currentTabIndex
                        return
                    }
                    currentTabIndex = position
                } else {
                    currentTabIndex = position
                }
            }

            override fun onTabReselect(position: Int) {
            }
        })
        location {
        }
    }



    override fun onResume() {
        super.onResume()
        // Reapplies the stored tab, so coming back from LoginActivity shows the last allowed tab
        // rather than the refused one.
        tabLayout.currentTab = currentTabIndex
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        // Runs on the main thread because each branch changes the tab layout or starts an
        // activity.
        when (message.state) {
            EventMessage.EventState.GO_SHOPPING -> {
                // Index 1 is the SortFragment tab.
                currentTabIndex = 1
                tabLayout.currentTab = currentTabIndex
            }
            EventMessage.EventState.BACK_HOME, EventMessage.EventState.LOGOUT -> {
                currentTabIndex = 0
                tabLayout.currentTab = currentTabIndex
            }
            EventMessage.EventState.PUSH_ORDER -> {
                // The object must be a non-null Long here, or the cast throws.
                var orderId = message.`object` as Long
                startActivity<OrderDetailsActivity>("orderId" to orderId)
                loge("PUSH_ORDER: $orderId")
            }
            EventMessage.EventState.PUSH_SYSTEM -> {
                // The payload must be a map with an Int under linkTo and a String under url; url
                // is read even for linkTo 0 and 1, so a missing key or a different type makes a
                // cast throw.
                var obj = message.`object` as Map<String, Any>
                val linkTo = obj["linkTo"] as Int
                val url = obj["url"] as String
                loge("PUSH_SYSTEM: $obj")
                // A linkTo value outside 0 to 3 opens nothing.
                when (linkTo) {
                    0 -> {
                        startActivity<HomeNewDishesActivity>()
                    }
                    1 -> {
                        startActivity<HomeRecommendedActivity>()
                    }
                    2 -> {
                        startActivity<WebActivity>("url" to url)
                    }
                    3 -> {
                        startActivity<ProductListActivity>("url" to url)
                    }
                }
            }
        }
    }

    private fun exitApp() {
        // Example: a press at 10000 ms after one at 9000 ms is 1000 ms apart, which is below 2000,
        // so the app closes; a press at 12000 ms would only show the hint again and restart the
        // window.
        if (System.currentTimeMillis() - firstTime >= 2000) {
            toast("再按一次退出程序")
            firstTime = System.currentTimeMillis()
        } else {
            finish()
            System.exit(0)
        }
    }

    /**
     * Skips super and writes nothing, so no fragment or view state goes into outState.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {

    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed and handed to exitApp; every other key gets the default
        // handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                exitApp()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
