/*
 * Shows the user's cart from the server in a pull-to-refresh list, with a bottom bar that follows
 * the current selection and has two modes, settling and deleting. Rows do not call the fragment
 * directly. They change their item and post bus events, and onEventMessage turns those events into
 * a server update or a fresh total. refreshTotalMoney is the one place that redraws the bar from
 * adapter.selectedList and isDelete. getData reloads the whole list after deletes, logins and
 * payments, and checkout passes the selected items on through the shared productList.
 */
package com.valtabex.android.farmersmarket.ui.shoppingcart

import android.annotation.SuppressLint
import android.animation.Animator
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseFragment
import com.valtabex.android.common.closeSoftKeyInput
import com.valtabex.android.common.doubleScale2
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.postEvent
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import com.valtabex.android.common.widget.pulltorefresh.PtrHandler
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.OmsCartItem
import com.bramevan.mall.portal.domain.CartItemDetail
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_shoppingcart.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.toast
import per.goweii.anylayer.AnimHelper
import per.goweii.anylayer.AnyLayer

class ShoppingCartFragment : BaseFragment() {

    /**
     * Holds the rows and selectedList. selectedList is the only record of which rows are ticked,
     * and every total is computed from it.
     */
    val adapter = Adapter()
    /**
     * Mirrors the select-all box. Decisions are always taken from the box itself or from list
     * sizes, never from this flag.
     */
    private var isAllChecked = false
    /**
     * True while the bar is in delete mode. refreshTotalMoney and the settle/delete click read it
     * to choose labels and behaviour.
     */
    var isDelete = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shoppingcart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        registerEvent()
        setStatusBar(titleLayout)
        // The adapter is attached before getData starts, so the response always has a list to
        // fill.
        initRecyclerView()
        getData()
        // The back button shows only when the arguments carry isChild set to true. With no
        // arguments or a missing key it is INVISIBLE, so it keeps its space.
        if (arguments != null) {
            if (!arguments!!.getBoolean("isChild", false)) {
                backLayout.visibility = View.INVISIBLE
            }
        } else {
            backLayout.visibility = View.INVISIBLE
        }
        backLayout.setOnClickListener { postEvent(EventMessage.EventState.ON_BACK, "") }
        differencePriceLayout.setOnClickListener { postEvent(EventMessage.EventState.GO_SHOPPING, "") }

        // Toggles between settle and delete mode. In delete mode the total and its two labels are
        // GONE. refreshTotalMoney then rewrites the button label with the selected count.
        manageLayout.setOnClickListener {
            if (isDelete) {
                isDelete = false
                manageText.text = "管理"
                settle_or_delete.text = "结算"
                total_money.visibility = View.VISIBLE
                text1_.visibility = View.VISIBLE
                text2.visibility = View.VISIBLE
            } else {
                isDelete = true
                manageText.text = "完成"
                settle_or_delete.text = "删除"
                total_money.visibility = View.GONE
                text1_.visibility = View.GONE
                text2.visibility = View.GONE

            }
            refreshTotalMoney()
        }

        // Reads the box state after the click. setAllSelected then either fills selectedList with
        // every row or empties it.
        all_checkbox.setOnClickListener {
            isAllChecked = all_checkbox.isChecked
            adapter.setAllSelected(isAllChecked)
            refreshTotalMoney()
        }

        settle_or_delete.setOnClickListener {
            // With nothing selected the toast depends on whether the cart has any rows at all.
            if (adapter.selectedList.isNotEmpty()) {
                if (!isDelete) {
                    for (cartItem in adapter.selectedList) {
                        cartItem.quantity.toInt()
                        cartItem.price.toDouble()
                    }

                    // The shared list is cleared before it is filled, so it holds exactly the
                    // current selection when the next screen starts.
                    productList.clear()
                    productList.addAll(adapter.selectedList)

                    startActivity<ConfirmOrderActivity>()
                } else {
                    loading(true, "删除中...")
                    // Sends every selected id in one request. On code 200 the selection is dropped
                    // and getData reloads, and its stopRefresh closes the loading dialog. Any
                    // other code or an error closes the dialog here instead.
                    val disposable = ApiServiceClient.apiService.cartDelete(adapter.selectedList.map { it.id })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.code == 200) {
                                adapter.selectedList.clear()
                                getData()
                            } else {
                                loading(false)
                                toast(it.message)
                            }
                        }, {
                            loading(false)
                            toast("删除失败")
                        })
                    this.addDisposable(disposable)
                }
            } else {
                if (adapter.data.isNotEmpty()) {
                    toast("请选择商品")
                } else {
                    toast("请先添加商品")
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        // The when has no else branch, so states not listed here are ignored.
        when (message.state) {

            EventMessage.EventState.SHOPPING_CAR_QUANTITY -> {
                // The payload is the map built in the adapter, holding the already changed item,
                // its layout position at the time of the change and its quantity before it.
                val map = message.`object` as Map<String, *>
                val item = map["item"] as CartItemDetail
                val position = map["position"] as Int
                adapter.run {
                    // BaseQuickAdapter.setData replaces the item at that index and notifies a
                    // change for that row only.
                    setData(position, item)
                }
                // The row is redrawn at once, and the total is recomputed when the server answers.
                updateProductQuantity(item , position, map["old"] as Int)
            }

            EventMessage.EventState.SHOPPING_CAR_SELECTED -> {
                // Only counts are compared. With 3 rows and 3 selected the select-all box is
                // ticked; with 2 of 3 it is left unchanged.
                if (adapter.selectedList.size == adapter.data.size) {
                    all_checkbox.isChecked = true
                    isAllChecked = true
                }
                refreshTotalMoney()
            }

            // Any single deselect unticks select-all.
            EventMessage.EventState.SHOPPING_CAR_CANCEL_SELECTED -> {
                all_checkbox.isChecked = false
                isAllChecked = false
                refreshTotalMoney()
            }

            EventMessage.EventState.SHOPPING_CAR_ADD,
            EventMessage.EventState.LOGIN_SUCCESS,
            EventMessage.EventState.GENERATE_ORDER_SUCCESS,
            EventMessage.EventState.WECHAT_PAY_SUCCESS,
            EventMessage.EventState.PAY_SUCCESS,
            EventMessage.EventState.ALI_PAY_SUCCESS -> {
                // The selection is cleared before the reload, so objects from the old list are not
                // counted in the new total.
                adapter.selectedList.clear()
                getData()
            }
            EventMessage.EventState.SHOPPING_CAR_REFRESH -> {
                // The row's delete button posts this as soon as the dialog opens, before anything
                // is removed. deleteProductToCart recomputes again after a successful delete.
                refreshTotalMoney()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshTotalMoney() {
        // Sums quantity times price over the selected rows only. For example, 2 at 3.50 plus 1 at
        // 10 gives 17.0.
        var totalMoney = 0.00
        for (item in adapter.selectedList) {
            totalMoney += item.quantity * item.price.toDouble()
        }
        // The difference row's visibility is written several times below and the last write wins.
        // It ends visible only when the total is under Constant.MIN_PAY_MONEY and both the
        // selection and the list are non-empty.
        if (isDelete) {
            settle_or_delete.text = "删除(${adapter.selectedList.size})"
            differencePriceLayout.visibility = View.GONE
        } else {
            settle_or_delete.text = "结算(${adapter.selectedList.size})"
            differencePriceLayout.visibility = View.VISIBLE
        }
        if (adapter.data.size < 1) {
            differencePriceLayout.visibility = View.GONE
        }
        // Below the minimum the button gets the gray background, and the row shows the shortfall,
        // MIN_PAY_MONEY minus the total.
        if (totalMoney < Constant.MIN_PAY_MONEY) {
            settle_or_delete.setBackgroundResource(R.mipmap.bg_shopping_cart_settle_gray)
            differencePriceLayout.visibility = View.VISIBLE
            differencePrice.text = "\uffe5${Constant.MIN_PAY_MONEY.minus(totalMoney).doubleScale2()}"
        } else {
            settle_or_delete.setBackgroundResource(R.mipmap.bg_shopping_cart_settle)
            differencePriceLayout.visibility = View.GONE
        }
        if (adapter.selectedList.size < 1 || adapter.data.size < 1) {
            differencePriceLayout.visibility = View.GONE
        }
        // Runs after the minimum check, so in delete mode the button always gets the normal
        // background whatever the total is.
        if (isDelete) {
            settle_or_delete.text = "删除(${adapter.selectedList.size})"
            settle_or_delete.setBackgroundResource(R.mipmap.bg_shopping_cart_settle)
        } else {
            settle_or_delete.text = "结算(${adapter.selectedList.size})"
        }
        // Written in both modes, even though the text is hidden while deleting.
        total_money.text = "${totalMoney.doubleScale2()}"
    }

    private fun initRecyclerView() {
        // Pulling the list down reloads it through getData.
        refreshLayout.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                getData()
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.adapter = adapter
        // A row's delete button opens the confirmation dialog with that row's item and position.
        adapter.setCartDeleteListener { item, position ->
            showDeleteOrderDialog(item, position)
        }

        // BaseQuickAdapter shows this view when its data is empty. Its button posts the same
        // GO_SHOPPING event as the difference row.
        val emptyView = View.inflate(activity, R.layout.shoppingcar_empty_view_layout, null)
        val goShopping = emptyView.findViewById<ImageView>(R.id.go_shopping)
        goShopping.setOnClickListener { postEvent(EventMessage.EventState.GO_SHOPPING, "") }
        adapter.setEmptyView(emptyView)
        // A zero change duration redraws rows at once when setData or notifyDataSetChanged runs,
        // for example on each quantity change.
        recyclerView.itemAnimator!!.changeDuration = 0
    }

    @SuppressLint("SetTextI18n")
    fun getData() {
        // Both success and error call stopRefresh, so the pull animation and loading dialog always
        // end.
        val disposable = ApiServiceClient.apiService.getCartList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                stopRefresh()
                // A null list and an empty list both take the empty branch, which hides the manage
                // button and the bottom bar.
                if (it.data?.isNotEmpty() == true) {
                    manageLayout.visibility = View.VISIBLE
                    bottom_bar.visibility = View.VISIBLE
                    // On a non-empty reload selectedList is kept, so earlier selections survive a
                    // pull-to-refresh. Rows are ticked again in convert by matching ids.
                    adapter.setNewData(it.data)
                    amount.text = "共" + it.data!!.size + "件宝贝"
                } else {
                    manageLayout.visibility = View.GONE
                    bottom_bar.visibility = View.GONE
                    adapter.setNewData(null)
                    adapter.selectedList.clear()
                    amount.text = "共0件宝贝"
                    all_checkbox.isChecked = false
                }
                refreshTotalMoney()
            }, {
                stopRefresh()
            })
        this.addDisposable(disposable)
    }

    /**
     * Called on every outcome of getData. It closes the loading dialog, re-enables load-more and
     * ends the pull-to-refresh animation.
     */
    private fun stopRefresh() {
        loading(false)
        adapter.setEnableLoadMore(true)
        refreshLayout.refreshComplete()
    }

    private fun updateProductQuantity(item: CartItemDetail,position:Int, old: Int){
        // A refused or failed change puts the old quantity back, so the row and the total match
        // the server.
        val disposable = ApiServiceClient.apiService.
            updateProductQuantity(item.id, item.quantity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // On code 200 there is nothing to undo. The total is recomputed in both branches
                // because the quantity of a selected row may have changed.
                if (it.code != 200) {
                    toast(it.message)
                    item.quantity = old
                    adapter.notifyDataSetChanged()
                }
                refreshTotalMoney()
            }, {
                toast("修改失败")
                item.quantity = old
                adapter.notifyDataSetChanged()
                refreshTotalMoney()
            })
        this.addDisposable(disposable)
    }

    /**
     * Builds a centered dialog that fades in and out, with its texts set when it is shown. OK
     * deletes this one item and then dismisses; cancel only dismisses. activity!! throws if the
     * fragment is detached.
     */
    private fun showDeleteOrderDialog(item: CartItemDetail, position :Int){
        AnyLayer.with(activity!!)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(layer: AnyLayer) {
                    val title = layer.getView<TextView>(R.id.title)
                    val text = layer.getView<TextView>(R.id.text)
                    val cancel = layer.getView<TextView>(R.id.cancel)
                    val ok = layer.getView<TextView>(R.id.ok)
                    cancel.text = "我再想想"
                    ok.text = "删除"
                    title.text = "提示"
                    text.text = "确认删除此订单?"
                }
                @SuppressLint("SetTextI18n")
                override fun onDismiss(layer: AnyLayer) { }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator {
                    return AnimHelper.createAlphaInAnim(target)
                }
                override fun outAnim(target: View): Animator {
                    return AnimHelper.createAlphaOutAnim(target)
                }
            })
            .onClick(R.id.ok) { layer, _ ->
                deleteProductToCart(item , position)
                layer.dismiss()
            }
            .onClick(R.id.cancel) { layer, _ ->
                layer.dismiss()
            }
            .show()
    }

    private fun deleteProductToCart(item: CartItemDetail , position :Int){
        val disposable = ApiServiceClient.apiService.
            cartDelete(mutableListOf(item.id))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The item is matched by id, and only the first match is removed from the
                // selection.
                var deleteItem=adapter.selectedList.filter { it.id==item.id }
                if(deleteItem.isNotEmpty()){
                    adapter.selectedList.remove(deleteItem[0])
                }
                // Removes the row at the position captured when delete was pressed, then updates
                // the count label and the total.
                adapter.remove(position)
                amount.text = "共" + adapter.data.size + "件宝贝"
                refreshTotalMoney()
            }, {
            })
        this.addDisposable(disposable)
    }

    /**
     * Binds each cart item to a row. Every listener set in convert closes over that row's item,
     * and changes are reported only through bus events and the delete listener.
     */
    inner class Adapter : BaseQuickAdapter<CartItemDetail, BaseViewHolder>(R.layout.item_shopping_car, null) {
        private var deleteListener: ((item: CartItemDetail, position: Int) -> Unit)? = null
        val selectedList: MutableList<CartItemDetail> = ArrayList()
        /**
         * Replaces the selection. With 4 rows it becomes all 4 items, or none, and then every row
         * is redrawn so its box matches.
         */
        fun setAllSelected(isAllChecked: Boolean) {
            selectedList.clear()

            if (isAllChecked) {
                selectedList.addAll(data)
            }
            notifyDataSetChanged()
        }

        fun setCartDeleteListener(listener: (item: CartItemDetail, position: Int) -> Unit) {
            this.deleteListener = listener
        }

        override fun convert(helper: BaseViewHolder, item: CartItemDetail) {
            val picUrl = item.productPic
            val view = helper.getView<ImageView>(R.id.image)
            picUrl.loadImage(view)
            helper.setText(R.id.title, item.productName)
            // Joins the three optional spec values with spaces, and a null value becomes an empty
            // string.
            helper.setText(R.id.spec_text, "${item.sp1 ?: ""} ${item.sp2 ?: ""} ${item.sp3 ?: ""}")
            helper.setText(R.id.price, item.price.toDouble().toString())
            var checkbox = helper.getView<CheckBox>(R.id.checkbox)
            var itemPlus = helper.getView<TextView>(R.id.item_plus)
            var itemLess = helper.getView<TextView>(R.id.item_less)
            var tvBuyQuantity = helper.getView<EditText>(R.id.buy_quantity)
            (tvBuyQuantity.tag as? TextWatcher)?.let { tvBuyQuantity.removeTextChangedListener(it) }
            tvBuyQuantity.setText(item.quantity.toString())
            // Puts the cursor after the last digit.
            tvBuyQuantity.setSelection(item.quantity.toString().length)
            // Set once per bind and captured by the checkbox listener below, which keeps it
            // current on each toggle.
            var isSelected = false
            tvBuyQuantity.tag = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Text equal to the current quantity is skipped, which also covers the setText at
                // bind time. Values outside 1..99999 are put back with a toast. A blank field is
                // set to "1", which fires this watcher again. Unless the quantity is already 1,
                // that second pass stores 1 and posts the change.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null) {
                        if (s.toString() != item.quantity.toString()) {
                            if (!s.toString().isBlank()) {
                                val num = s.toString().toInt()
                                val min = 1
                                val max = 99999

                                if (min > num || max < num) {
                                    toast("数量超出范围")
                                    closeSoftKeyInput()
                                    tvBuyQuantity.setText(item.quantity.toString())
                                } else {
                                    // The old value is read before it is overwritten, so the
                                    // fragment can restore it if the server refuses.
                                    synchronized(ShoppingCartFragment::class.java) {
                                        val old = item.quantity
                                        item.quantity = num
                                        postEvent(EventMessage.EventState.SHOPPING_CAR_QUANTITY, mapOf("item" to item, "position" to helper.layoutPosition, "old" to old))
                                    }
                                }
                            } else {
                                tvBuyQuantity.setText("1")
                            }
                        }
                    }
                }

            }
            tvBuyQuantity.addTextChangedListener(tvBuyQuantity.tag as TextWatcher)
            // SHOPPING_CAR_REFRESH is posted only when a delete listener has been set.
            helper.getView<View>(R.id.delete_button).setOnClickListener {
                deleteListener?.let {
                    it(item, helper.layoutPosition)
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.SHOPPING_CAR_REFRESH, ""))
                }
            }

            // The item is changed before the event is posted. quantity − 1 recovers the value
            // before the increment, so a quantity of 4 posts old = 3.
            itemPlus.setOnClickListener {
                item.quantity += 1
                postEvent(EventMessage.EventState.SHOPPING_CAR_QUANTITY, mapOf("item" to item, "position" to helper.layoutPosition, "old" to item.quantity - 1))
            }

            // Stops at 1. At 1 the quantity stays unchanged and a toast is shown.
            itemLess.setOnClickListener {
                if (item.quantity > 1) {
                    item.quantity -= 1
                    postEvent(EventMessage.EventState.SHOPPING_CAR_QUANTITY, mapOf("item" to item, "position" to helper.layoutPosition, "old" to item.quantity + 1))
                } else {
                    toast("数量超出范围")
                }
            }

            // Matches by id rather than by object, so rows from a reload are ticked again for
            // items selected before it.
            selectedList.forEachIndexed { _, cartItem ->
                if (cartItem.id == item.id) {
                    isSelected = true
                }
            }
            checkbox.isChecked = isSelected
            // Flips the captured state and posts an event, so the fragment can update select-all
            // and the total.
            checkbox.setOnClickListener {
                if (isSelected) {
                    selectedList.remove(item)
                    isSelected = false
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.SHOPPING_CAR_CANCEL_SELECTED, ""))
                } else {
                    selectedList.add(item)
                    isSelected = true
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.SHOPPING_CAR_SELECTED, ""))
                }
            }
        }
    }

    companion object {
        /**
         * A single list shared by every instance. The settle click refills it from the selection
         * just before the order screen starts.
         */
        val productList = mutableListOf<OmsCartItem>()
    }
}
