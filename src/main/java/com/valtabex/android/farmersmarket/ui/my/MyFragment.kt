/*
 * Builds the "My" tab: it inflates the layout, hangs count badges on several order and message
 * entries, wires each entry to open an activity, log out or call customer service, then loads the
 * page data. getData chains four requests one after another. It fills the badges and the user's
 * name and avatar, and writes the minimum pay amount, service phone and user phone into the shared
 * Constant fields that other screens and the customer-service click read. onEventMessage reruns
 * getData when login, order, payment, push, profile or message events arrive. The badges are
 * lateinit and assigned in onViewCreated before getData is first called, so loading must not start
 * earlier.
 */
package com.valtabex.android.farmersmarket.ui.my

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseFragment
import com.valtabex.android.common.callPhone
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.event.EventMessage.EventState.*
import com.valtabex.android.common.isMobileNO
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.postEvent
import com.valtabex.android.common.widget.easylayout.EasyConstraintLayout
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.my.address.AddressListActivity
import com.valtabex.android.farmersmarket.ui.my.collection.CollectionActivity
import com.valtabex.android.farmersmarket.ui.my.info.PersonalInfoActivity
import com.valtabex.android.farmersmarket.ui.my.message.MessageActivity
import com.valtabex.android.farmersmarket.ui.my.order.OrderActivity
import com.valtabex.android.farmersmarket.ui.my.setting.SystemSettingActivity

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.find
import org.jetbrains.anko.support.v4.startActivity

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

/**
 * Each badge field is assigned once in onViewCreated; touching one before that throws
 * UninitializedPropertyAccessException, which is why getData is only called from onViewCreated and
 * later events.
 */
class MyFragment : BaseFragment() {
    private lateinit var preparingBadge: Badge
    private lateinit var pendingReceiptBadge: Badge
    private lateinit var finishOrderBadge: Badge
    private lateinit var returnGoodsBadge: Badge
    /**
     * Bound to the notice entry without the gravity offset the order badges use, and set from the
     * unread-message count in getData.
     */
    private lateinit var messageBadge: Badge

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val scrollView = requireView().find<ScrollView>(R.id.scrollView)
        assistActivity(scrollView)
        val topBar = requireView().find<EasyConstraintLayout>(R.id.top_bar)
        setStatusBar(topBar)

        registerEvent()

        // Each badge starts at zero and keeps that number until getOrderCount answers.
        preparingBadge = QBadgeView(getApplicationContext())
            .bindTarget(requireView().find<FrameLayout>(R.id.preparing))
            .setBadgeBackgroundColor(resources.getColor(R.color.red))
            .setBadgeTextColor(resources.getColor(R.color.white))
            .setGravityOffset(20f, 0f, true)
            .setBadgeNumber(0)
        requireView().find<FrameLayout>(R.id.preparing).setOnClickListener {
            // The order entries pass an Int extra "index": preparing 1, pending receipt 2,
            // finished 3, return goods 4, while the plain my_order entry passes none.
            startActivity<OrderActivity>("index" to 1)
        }
        pendingReceiptBadge = QBadgeView(getApplicationContext())
            .bindTarget(requireView().find<FrameLayout>(R.id.pending_receipt))
            .setBadgeBackgroundColor(resources.getColor(R.color.red))
            .setBadgeTextColor(resources.getColor(R.color.white))
            .setGravityOffset(20f, 0f, true)
            .setBadgeNumber(0)
        requireView().find<FrameLayout>(R.id.pending_receipt).setOnClickListener {
            startActivity<OrderActivity>("index" to 2)
        }
        finishOrderBadge = QBadgeView(getApplicationContext())
            .bindTarget(requireView().find<FrameLayout>(R.id.finish_order))
            .setBadgeBackgroundColor(resources.getColor(R.color.red))
            .setBadgeTextColor(resources.getColor(R.color.white))
            .setGravityOffset(20f, 0f, true)
            .setBadgeNumber(0)
        requireView().find<FrameLayout>(R.id.finish_order).setOnClickListener {
            startActivity<OrderActivity>("index" to 3)

        }
        returnGoodsBadge = QBadgeView(getApplicationContext())
            .bindTarget(requireView().find<FrameLayout>(R.id.return_goods_layout))
            .setBadgeBackgroundColor(resources.getColor(R.color.red))
            .setBadgeTextColor(resources.getColor(R.color.white))
            .setGravityOffset(20f, 0f, true)
            .setBadgeNumber(0)

        messageBadge = QBadgeView(getApplicationContext())
            .bindTarget(requireView().find<FrameLayout>(R.id.notice_layout))
            .setBadgeBackgroundColor(resources.getColor(R.color.red))
            .setBadgeTextColor(resources.getColor(R.color.white))
            .setBadgeNumber(0)
        requireView().find<FrameLayout>(R.id.return_goods_layout).setOnClickListener {
            startActivity<OrderActivity>("index" to 4)

        }
        // Login state, in-memory token and cached token are cleared and LOGOUT is posted before
        // the server call, so the app shows logged out even if the request fails; its result and
        // error are both ignored.
        requireView().find<FrameLayout>(R.id.logout).setOnClickListener {
            Constant.IS_LOGIN = false
            Constant.TOKEN = ""
            localCache(Constant.TOKEN_KEY, "")
            postEvent(LOGOUT, "")
            val disposable = ApiServiceClient.apiService.logout()
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {})

            addDisposable(disposable)
        }

        requireView().find<EasyConstraintLayout>(R.id.top_bar).setOnClickListener {
            startActivity<PersonalInfoActivity>()
        }

        requireView().find<ConstraintLayout>(R.id.my_collection).setOnClickListener {
            startActivity<CollectionActivity>()
        }
        requireView().find<ConstraintLayout>(R.id.address_manage).setOnClickListener {
            startActivity<AddressListActivity>()
        }
        requireView().find<LinearLayout>(R.id.my_order).setOnClickListener {
            startActivity<OrderActivity>()
        }
        requireView().find<FrameLayout>(R.id.notice_layout).setOnClickListener {
            startActivity<MessageActivity>()
        }
        requireView().find<ConstraintLayout>(R.id.customer_service).setOnClickListener {
            // Dials whatever SERVICE_PHONE holds at click time, which is the settings value once
            // getData has got that far, otherwise the value Constant started with.
            callPhone(getApplicationContext(), Constant.SERVICE_PHONE)
        }
        requireView().find<FrameLayout>(R.id.setting_layout).setOnClickListener {
            startActivity<SystemSettingActivity>()
        }
        // Both the setting_layout and setting views open the same settings screen.
        requireView().find<ConstraintLayout>(R.id.setting).setOnClickListener {
            startActivity<SystemSettingActivity>()
        }
        // Called last, after every badge has been assigned, since the chain writes to them.
        getData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        // Any state listed here reloads the whole page; other states fall through the when
        // untouched. Each trigger starts a separate chain, so two bursts of events can run
        // overlapping loads.
        when (message.state) {
            PUSH_SYSTEM, PUSH_ORDER, WECHAT_LOGIN_OK, LOGIN_SUCCESS, GENERATE_ORDER_SUCCESS, WECHAT_PAY_SUCCESS, ALI_PAY_SUCCESS, PAY_SUCCESS, ORDER_REFRESH, PERSONAL_INFO_REFRESH, READ_MESSAGE
            -> {
                getData()
            }
        }
    }


    /**
     * The four requests run strictly in sequence: order counts, then settings, then unread count,
     * then user info. Each flatMap ignores the previous result and only waits for it. Network work
     * runs on the io scheduler and UI writes on the main thread. An error at any step ends the
     * chain in the empty error handler, so later steps are skipped and the badges, name and avatar
     * keep their previous values.
     */
    private fun getData() {
        val disposable = ApiServiceClient.apiService.getOrderCount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // The server's refund, unpaid and unreceived counts feed the return-goods,
                // preparing and pending-receipt badges in that order.
                returnGoodsBadge.setBadgeNumber(it.data.refundCount)
                preparingBadge.setBadgeNumber(it.data.unPaidCount)
                pendingReceiptBadge.setBadgeNumber(it.data.unReceiveCount)
            }
            .observeOn(Schedulers.io())
            .flatMap {
                ApiServiceClient.apiService.getSettingInfo()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Stored globally so later payment screens can read the server's minimum;
                // minAmount is converted to Double here.
                Constant.MIN_PAY_MONEY = it.data.minAmount.toDouble()
                Constant.SERVICE_PHONE = it.data.servicePhone
            }
            .observeOn(Schedulers.io())
            .flatMap {
                ApiServiceClient.apiService.getUnReadCount(0, null)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                messageBadge.setBadgeNumber(it.data)
            }
            .observeOn(Schedulers.io())
            .flatMap {
                ApiServiceClient.apiService.getUserInfo()
            }
            .doOnNext {
                if (Constant.IS_LOGIN) {
                    JPushInterface.setAlias(getApplicationContext(), Constant.JG_SEQUENCE, "${it.data.id}")
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                res.data.run {
                    Constant.PHONE = phone
                    // Without a nickname, show the username, masking the middle digits if it is a phone number
                    requireView().find<TextView>(R.id.name).text = if (nickname.isNullOrBlank()) {
                        // For example, "12345678901" becomes "123****8901": the first three
                        // characters, four stars, then characters 7 to 10. This relies on
                        // isMobileNO only passing 11-character strings.
                        if (isMobileNO(username)) "${username.substring(0, 3)}****${username.substring(7, 11)}" else username
                    } else {
                        nickname
                    }
                    // With a blank or null icon nothing is loaded, so the layout's own image stays
                    // in place.
                    if (!icon.isNullOrBlank()) {
                        icon.loadImage(requireView().find<CircleImageView>(R.id.head_img))
                    }
                }
            }, {

            })
        addDisposable(disposable)
    }

}
