/*
 * Message center built from two MessageFragment pages in a ViewPager with a tab strip. mTitles and
 * mFragments are parallel arrays indexed by page position.
 */
package com.valtabex.android.farmersmarket.ui.my.message

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.farmersmarket.R
import kotlinx.android.synthetic.main.activity_message.*

/**
 * 消息中心: 系统消息 (type 0) 和订单消息 (type 1)
 */
class MessageActivity : GreenActionBarActivity() {
    private val mTitles = arrayOf("系统消息", "订单消息")
    // Created once with the activity. Index 0 is type 0 and index 1 is type 1, matching the order
    // of mTitles.
    private val mFragments = arrayListOf<Fragment>(MessageFragment.newInstance(0), MessageFragment.newInstance(1))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        setActionBarTitle("消息中心")
        // FragmentPagerAdapter keeps pages it has created in the fragment manager, so getItem is
        // asked only the first time a page is needed. After recreation, the restored fragments are
        // used instead of these new instances.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = mFragments[position]

            override fun getCount(): Int = mFragments.size

            override fun getPageTitle(position: Int): CharSequence = mTitles[position]
        }
        // Bound after the adapter is set, so the strip can read the page count and titles.
        tabLayout.setViewPager(viewPager)
    }
}
