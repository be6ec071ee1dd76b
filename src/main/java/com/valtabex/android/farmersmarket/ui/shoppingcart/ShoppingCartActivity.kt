/*
 * Hosts the cart screen as a ShoppingCartFragment with "isChild" set to true, added into
 * container_layout when the activity is created. It closes itself when an ON_BACK, BACK_HOME or
 * GO_SHOPPING event arrives.
 */
package com.valtabex.android.farmersmarket.ui.shoppingcart

import android.os.Bundle

import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.farmersmarket.R

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShoppingCartActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_cart)
        registerEvent()

        val cartFragment = ShoppingCartFragment()
        val bundle = Bundle()
        bundle.putBoolean("isChild", true)
        cartFragment.arguments = bundle

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.add(R.id.container_layout, cartFragment)
        // commitAllowingStateLoss does not throw if the activity state has already been saved, but
        // the add can then be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    /**
     * MAIN delivery runs finish() on the UI thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        if (message.state == EventMessage.EventState.ON_BACK || message.state == EventMessage.EventState.BACK_HOME || message.state == EventMessage.EventState.GO_SHOPPING) {
            finish()
        }
    }
}
