/*
 * Shows the cart items from ShoppingCartFragment.productList with their summed price, lets the
 * user pick a receiving address and a delivery day and time slot, and then starts PayActivity with
 * the address id and the chosen time. onCreate fills the price and list, then loads delivery times
 * and addresses through ApiServiceClient on an IO thread and applies the results on the main
 * thread. EventBus messages handled in onEventMessage update the address or close the screen after
 * an order or payment succeeds. The delivery dialog reads and writes selectedDeliveryTime and
 * selectedTime, so reopening it shows the last choice, and hopeDeliveryTime is set only by its
 * finish button.
 */
package com.valtabex.android.farmersmarket.ui.shoppingcart

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.doubleScale2
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.loading
import com.valtabex.android.common.utils.DayUtils
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.my.address.AddressListActivity
import com.valtabex.android.farmersmarket.ui.my.address.AddressNewActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.OmsCartItem
import com.bramevan.mall.model.UmsMemberReceiveAddress
import com.bramevan.mall.portal.domain.DeliveryTime
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_confirm_order.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import per.goweii.anylayer.AnimHelper
import per.goweii.anylayer.AnyLayer

class ConfirmOrderActivity : GreenActionBarActivity() {
    /**
     * Stays 0 until getAddress or an ADDRESS_SELECTED event supplies an address, and falls back to
     * 0 when that address has a null id; this value is passed to PayActivity.
     */
    private var addressId = 0L

    /**
     * Index into deliveryTimeList of the chosen day; selectedTime indexes that day's times list,
     * and both start at 0, so the first dialog opens on the first day's first slot.
     */
    var selectedDeliveryTime = 0
    var selectedTime = 0
    val deliveryTimeList = mutableListOf<DeliveryTime>()
    private val adapter: Adapter = Adapter()

    /**
     * Blank until the delivery dialog's finish button writes "day time" into it; submit refuses to
     * continue while it is blank.
     */
    var hopeDeliveryTime = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_order)
        registerEvent()
        setActionBarTitle("确认订单")
        initPrice()
        initRecyclerView()
        // Delivery times are requested up front so the dialog usually has data by the time the
        // user taps the picker.
        getDeliveryTime()
        add_address.setOnClickListener {
            startActivity(Intent(this, AddressNewActivity::class.java))
        }

        address_layout.setOnClickListener {
            startActivity<AddressListActivity>("isSelect" to 1)
        }

        selectDeliveryTime.setOnClickListener {
            // Until the delivery times have arrived, a tap asks for them again instead of opening
            // the dialog.
            if (deliveryTimeList.isEmpty()) getDeliveryTime() else showDeliveryTimeDialog()
        }

        submit_order.setOnClickListener {

            // A hidden add_address button stands for "an address is shown", since getAddress and
            // ADDRESS_SELECTED hide it only when they fill address_layout; the address check runs
            // before the delivery-time check.
            if (add_address.visibility == View.GONE) {
                if (hopeDeliveryTime.isNotBlank()) {
                    startActivity(Intent(this, PayActivity::class.java).putExtra("addressId", addressId).putExtra("hopeDeliveryTime",hopeDeliveryTime))
                }else{
                    toast("请选择配送时间")
                }

            }else{
                toast("请添加收货地址")
            }


        }
        // Shows the loading indicator, which getAddress hides again on both success and error.
        getAddress()
    }


    /**
     * Runs on the main thread, so the view updates inside the branches need no thread switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    public fun onEventMessage(message: EventMessage) {
        when (message.state) {

            // Any of these order or payment success events closes this confirmation screen.
            EventMessage.EventState.ORDER_CREATED, EventMessage.EventState.GENERATE_ORDER_SUCCESS, EventMessage.EventState.WECHAT_PAY_SUCCESS, EventMessage.EventState.ALI_PAY_SUCCESS, EventMessage.EventState.PAY_SUCCESS -> {
                finish()
            }
            EventMessage.EventState.ADDRESS_REFRESH -> {
                getAddress()
            }

            EventMessage.EventState.ADDRESS_SELECTED -> {
                // The payload must be a UmsMemberReceiveAddress; any other object type makes this
                // cast throw.
                val address = message.getObject() as UmsMemberReceiveAddress
                add_address.visibility = View.GONE
                address_layout.visibility = View.VISIBLE
                name.text = address.name ?: ""
                mobile.text = address.phoneNumber ?: ""
                this@ConfirmOrderActivity.address.text = "${address.province}${address.city}${address.region}${address.detailAddress}"
                // Replaces whatever getAddress chose, so an address picked from
                // AddressListActivity wins until the next ADDRESS_REFRESH reloads the list.
                addressId = address.id ?: 0L
            }

            else -> {
            }
        }
    }

    /**
     * Sums price times quantity as Double over the shared cart list, then formats with
     * doubleScale2; for example 12.5 x 2 plus 3 x 1 gives 28.0, and an empty list gives 0.0.
     */
    private fun initPrice() {
        var totalAmount = 0.0
        for (item in ShoppingCartFragment.productList) {
            totalAmount += item.price.toDouble() * item.quantity.toDouble()
        }

        total_amount.text = totalAmount.doubleScale2().toString()
    }

    private fun initRecyclerView() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        // The list shown is the same ShoppingCartFragment.productList that initPrice summed, so
        // rows and total describe the same items.
        adapter.setNewData(ShoppingCartFragment.productList)
    }

    @SuppressLint("SetTextI18n")
    private fun getDeliveryTime() {
        // Runs the request on an IO thread and handles the reply on the main thread, where
        // deliveryTimeList and the toast are touched.
        val disposable: Disposable = ApiServiceClient.apiService.getDeliveryTime()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Replaced only on success. On error a message is shown and the list keeps its
                    // previous contents, which start out empty.
                    deliveryTimeList.clear()
                    deliveryTimeList.addAll(it.data)
                }, {
                    toast("配送时间获取失败")
                })
        addDisposable(disposable)
    }


    @SuppressLint("SetTextI18n")
    private fun getAddress() {
        loading(this, true)
        val disposable: Disposable = ApiServiceClient.apiService.getAddressList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(this, false)

                    val addressList = it.data
                    // True only for a non-null, non-empty list; a null list and an empty list both
                    // go to the else branch.
                    if (addressList?.isEmpty() == false) {

                        add_address.visibility = View.GONE
                        address_layout.visibility = View.VISIBLE
                        // Use the last address marked as default, otherwise the first one
                        var defaultAddress: UmsMemberReceiveAddress? = null
                        // With defaultStatus values 0, 1, 1 for entries A, B, C the loop ends on
                        // C, the last default.
                        addressList?.forEach {
                            if (it.defaultStatus == 1) {
                                defaultAddress = it
                            }
                        }
                        if (defaultAddress == null) {
                            // Reached only when no entry has defaultStatus 1, and the branch guard
                            // ensures index 0 exists.
                            defaultAddress = it.data[0]
                        }

                        name.text = defaultAddress?.name ?: ""
                        mobile.text = defaultAddress?.phoneNumber ?: ""
                        address.text = "${defaultAddress?.province}${defaultAddress?.city}${defaultAddress?.region}${defaultAddress?.detailAddress}"

                        addressId = defaultAddress?.id ?: 0L

                    } else {
                        add_address.visibility = View.VISIBLE
                        address_layout.visibility = View.GONE
                        // With no saved address the add_address button is shown and the user is
                        // also prompted through a dialog.
                        showAddAddressDialog()

                    }


                }, {
                    loading(this, false)
                })
        addDisposable(disposable)
    }

    /**
     * Binds one cart item per row: picture, name, the three spec values joined by spaces with null
     * ones left empty, unit price and "x" plus quantity.
     */
    inner class Adapter : BaseQuickAdapter<OmsCartItem, BaseViewHolder>(R.layout.item_product, null) {
        override fun convert(helper: BaseViewHolder, cartproduct: OmsCartItem) {
            loadImage(cartproduct.productPic, helper.getView(R.id.image))
            helper.setText(R.id.title, cartproduct.productName)
            helper.setText(R.id.spec, "${cartproduct.sp1 ?: ""} ${cartproduct.sp2
                    ?: ""} ${cartproduct.sp3 ?: ""}")
            // Shows the raw Double text, unlike the total, so 12.5 reads "12.5" and 3 reads "3.0".
            helper.setText(R.id.amount, cartproduct.price.toDouble().toString())
            helper.setText(R.id.quantity, "x${cartproduct.quantity}")

        }

    }


    /**
     * Builds a centered hint dialog; OK opens AddressNewActivity and then dismisses it, while
     * cancel only dismisses it.
     */
    private fun showAddAddressDialog() {
        AnyLayer.with(this)
                .contentView(R.layout.dialog_ios_hint_layout)
                .backgroundColorRes(R.color.dialog_bg)
                .gravity(Gravity.CENTER)
                .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                    @SuppressLint("SetTextI18n")
                    override fun onShow(anyLayer: AnyLayer) {
                        val title = anyLayer.getView<TextView>(R.id.title)
                        val text = anyLayer.getView<TextView>(R.id.text)
                        title.text = "提示"
                        text.text = "您还没有添加收货地址, 是否现在添加地址?"

                    }

                    @SuppressLint("SetTextI18n")
                    override fun onDismiss(anyLayer: AnyLayer) {

                    }
                })
                .contentAnim(object : AnyLayer.IAnim {
                    override fun inAnim(target: View): Animator {
                        return AnimHelper.createAlphaInAnim(target)
                    }

                    override fun outAnim(target: View): Animator {
                        return AnimHelper.createAlphaOutAnim(target)
                    }
                })
                .onClick(R.id.ok, object : AnyLayer.OnLayerClickListener {
                    override fun onClick(layer: AnyLayer, view: View) {
                        startActivity<AddressNewActivity>()
                        layer.dismiss()
                    }

                })
                .onClick(R.id.cancel, object : AnyLayer.OnLayerClickListener {
                    override fun onClick(layer: AnyLayer, view: View) {
                        layer.dismiss()
                    }

                })

                .show()
    }


    /**
     * Builds a bottom sheet with a day list and a time list; new adapters are created in every
     * onShow and restored from selectedDeliveryTime and selectedTime.
     */
    private fun showDeliveryTimeDialog() {
        AnyLayer.with(this)
                .contentView(R.layout.dialog_semicircle_layout)
                .backgroundColorRes(R.color.dialog_bg)
                .gravity(Gravity.BOTTOM)
                .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                    @SuppressLint("SetTextI18n")
                    override fun onShow(anyLayer: AnyLayer) {
                        val day = anyLayer.getView<RecyclerView>(R.id.delivery_time_day_list)
                        val time = anyLayer.getView<RecyclerView>(R.id.delivery_time_list)
                        day.layoutManager = LinearLayoutManager(this@ConfirmOrderActivity)
                        val dayAdapter = DeliveryTimeDayAdapter(deliveryTimeList)
                        day.adapter = dayAdapter
                        // These indexes require deliveryTimeList to hold an entry at
                        // selectedDeliveryTime, and that day to have a time at selectedTime.
                        // deliveryTimeList is filled only when getDeliveryTime succeeds, and the
                        // dialog opens only once it is.
                        dayAdapter.selectedItem = deliveryTimeList[selectedDeliveryTime]
                        time.layoutManager = LinearLayoutManager(this@ConfirmOrderActivity)
                        // The time list shows only the slots of the currently selected day.
                        val timeAdapter = DeliveryTimeAdapter(deliveryTimeList[selectedDeliveryTime].times)
                        time.adapter = timeAdapter
                        timeAdapter.selectedItem = deliveryTimeList[selectedDeliveryTime].times[selectedTime]
                        dayAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                                // Changing the day resets the slot to the day's first time, which
                                // needs every day in the list to have at least one time, or
                                // times[0] throws.
                                val selected = dayAdapter.data[i]
                                dayAdapter.selectedItem = selected
                                timeAdapter.setNewData(selected.times)
                                timeAdapter.selectedItem = selected.times[0]
                                selectedDeliveryTime = i
                                selectedTime = 0
                                dayAdapter.notifyDataSetChanged()
                            }

                        })

                        // A row tap records the slot in both the adapter and the activity field,
                        // so the choice survives closing and reopening the dialog.
                        timeAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                                val selected = timeAdapter.data[i]
                                timeAdapter.selectedItem = selected
                                selectedTime = i
                                timeAdapter.notifyDataSetChanged()
                            }

                        })

                        anyLayer.getView<Button>(R.id.finish_button).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // The visible label turns the day into 今日 or 明日 when DayUtils
                                // matches today or tomorrow, otherwise it shows the raw day
                                // string; for day D and slot T today it reads "今日 T".
                                deliveryTime.text = if (DayUtils.IsToday(dayAdapter.selectedItem.day)) {
                                    "今日 ${timeAdapter.selectedItem}"
                                } else if (DayUtils.IsTomorrowday(dayAdapter.selectedItem.day)) {
                                    "明日 ${timeAdapter.selectedItem}"
                                } else {
                                    "${dayAdapter.selectedItem.day} ${timeAdapter.selectedItem}"
                                }

                                // Unlike the label, this always keeps the raw day string, so the
                                // same choice becomes "D T" for PayActivity.
                                hopeDeliveryTime="${dayAdapter.selectedItem.day} ${timeAdapter.selectedItem}"
                                anyLayer.dismiss()
                            }

                        })
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onDismiss(anyLayer: AnyLayer) {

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
                .show()
    }

    /**
     * Day list adapter; selectedItem begins as an empty DeliveryTime and is set in the dialog's
     * onShow before the user can interact.
     */
    inner class DeliveryTimeDayAdapter(list: List<DeliveryTime>) : BaseQuickAdapter<DeliveryTime, BaseViewHolder>(R.layout.item_delivery_time_day_list, list) {
        var selectedItem: DeliveryTime = DeliveryTime()
        override fun convert(helper: BaseViewHolder, day: DeliveryTime) {

            if (DayUtils.IsToday(day.day)) {
                helper.setText(R.id.text, "今日")
            } else if (DayUtils.IsTomorrowday(day.day)) {
                helper.setText(R.id.text, "明日")
            } else {
                helper.setText(R.id.text, day.day)
            }
            val text = helper.getView<TextView>(R.id.text)

            // Highlighting compares day strings, not object identity, so every entry sharing the
            // selected day's string is drawn red.
            if (day.day == selectedItem.day) {
                text.setTextColor(resources.getColor(R.color.red))
            } else {
                text.setTextColor(resources.getColor(R.color.color333))
            }
        }

    }

    /**
     * Time slot adapter; selectedItem is the chosen slot string, set by the dialog and by the
     * checkbox listener below.
     */
    inner class DeliveryTimeAdapter(list: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_delivery_time_list, list) {
        var selectedItem: String = ""
        override fun convert(helper: BaseViewHolder, time: String) {
            helper.setText(R.id.text, time)
            val checkbox = helper.getView<CheckBox>(R.id.checkbox)
            val text = helper.getView<TextView>(R.id.text)
            // Checks by string equality, so duplicate slot strings in one day would all appear
            // checked.
            checkbox.isChecked = (time == selectedItem)
            // The listener is set again on each bind so it captures this row's time and position;
            // tapping the checkbox has the same effect as tapping the row.
            checkbox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    selectedItem = time
                    selectedTime = helper.layoutPosition
                    notifyDataSetChanged()
                }
            })

        }

    }

}
