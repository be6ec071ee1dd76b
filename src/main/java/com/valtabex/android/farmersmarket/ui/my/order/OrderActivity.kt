/*
 * Shows the user's orders as five tabbed pages in a ViewPager: four OrderFragment instances, each
 * built with a different filter string, plus an ApplyRefundFragment. Tab titles come from mTitles
 * at the same index as the page. The "index" intent extra selects the starting tab.
 */
package com.valtabex.android.farmersmarket.ui.my.order

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter

import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.ui.my.order.refund.ApplyRefundFragment

import kotlinx.android.synthetic.main.activity_order.*

class OrderActivity : GreenActionBarActivity() {
    // Needs one entry per item in mFragments, since getPageTitle and getItem use the same position
    // for both.
    private val mTitles = arrayOf("全部", "待支付","待收货","已收货","退货")

    private val mFragments = arrayListOf<Fragment>(OrderFragment.newInstance(""), OrderFragment.newInstance("0"), OrderFragment.newInstance("1,2"), OrderFragment.newInstance("3"), ApplyRefundFragment())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        setActionBarTitle("我的订单")
        viewPager.adapter = object :FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(position: Int): Fragment {
                return  mFragments[position]
            }

            override fun getCount(): Int {
                return mFragments.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return mTitles[position]
            }
        }

        // With five pages, a limit of 4 keeps every page alive once created, so switching tabs
        // does not rebuild them.
        viewPager.offscreenPageLimit =4
        tabLayout.setViewPager(viewPager)
        // Defaults to the first tab when the extra is absent; the value is not range-checked
        // against the five pages.
        val currentItem = intent.getIntExtra("index", 0)
        tabLayout.currentTab  = currentItem
        viewPager.currentItem = currentItem
    }

}
