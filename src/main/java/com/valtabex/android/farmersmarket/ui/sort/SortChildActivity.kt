/*
 * Shows a two-column, paged product list for the category id passed in the intent. Tabs pick a
 * sort code, and each row lets the user add the product to the cart or change its cart quantity.
 * Pull-to-refresh or autoRefresh calls onRefresh, which resets page and calls getData. The
 * adapter's load-more calls getData directly, and each response ends in stopRefresh, which
 * re-enables load-more and refetches the cart list for the badge on the cart icon. Row buttons
 * change item.cartItem locally before calling the server, and on failure restore the old quantity
 * and rebind all rows.
 */
package com.valtabex.android.farmersmarket.ui.sort

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import com.valtabex.android.common.widget.pulltorefresh.PtrHandler
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ShoppingCartActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.PmsSkuStock
import com.bramevan.mall.portal.domain.StockProduct
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_sort_child.*
import kotlinx.android.synthetic.main.list_empty_layout.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class SortChildActivity : BaseActivity() {


    /**
     * Number of the last page requested. getData increments it before sending, so 0 means nothing
     * has been requested yet and the first request asks for page 1.
     */
    private var page = 0
    private var sort = 0//0=全部 1最新 2销量 3价格（从大到小） 4价格（从小到大）
    /**
     * Sent to the server as the page size. It is also the threshold for ending load-more: a page
     * shorter than this marks the list as finished.
     */
    private val pageSize = 10
    private val adapter = Adapter()
    private var keyword = ""

    /**
     * Count badge on the cart icon, set from getCartList. It is lateinit, so it is assigned in
     * onCreate before the first refresh is started.
     */
    private lateinit var badge: Badge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sort_child)
        setSupportActionBar(toolbar)
        setStatusBar(toolbar)
        initRecyclerView()
        registerEvent()

        back_layout.setOnClickListener {
            finish()
        }
        shoppingCartLayout.setOnClickListener {
            startActivity<ShoppingCartActivity>()
        }

        // The title keeps the layout's text when the caller passes no name or a blank one.
        if (!intent.getStringExtra("name").isNullOrBlank()) {
            action_bar_title.text = intent.getStringExtra("name")
        }

        badge = QBadgeView(this).bindTarget(shoppingCartLayout)
                .setBadgeBackgroundColor(resources.getColor(R.color.red))
                .setBadgeTextColor(resources.getColor(R.color.white))
                .setBadgeNumber(0)
        // Starts the pull-to-refresh animation, which calls onRefreshBegin and so loads the first
        // page with sort 0.
        refreshLayout.autoRefresh()
        allSearchLayout.setOnClickListener {
            allSearch()
        }
        // The price tab toggles. From any other sort, or from 3, a tap selects 4 with the up icon,
        // and a tap while 4 is selected switches to 3 with the down icon; tapping three times
        // gives 4, 3, 4.
        priceSearchLayout.setOnClickListener {
            if (sort != 4) {
                priceSearchUp()
            } else {
                priceSearchDown()
            }

        }
        salesSearchLayout.setOnClickListener {
            salesSearch()
        }
        newProductSearchLayout.setOnClickListener {
            newProductSearch()
        }
    }

    /**
     * Each tab method highlights its own label in red, greys the other three, sets the price
     * arrow, stores the sort code and refreshes from page 1. Only the two price methods set a
     * selected arrow icon.
     */
    private fun allSearch() {
        allSearchText.setTextColor(resources.getColor(R.color.red))
        priceSearchText.setTextColor(resources.getColor(R.color.color333))
        salesSearchText.setTextColor(resources.getColor(R.color.color333))
        newProductSearchText.setTextColor(resources.getColor(R.color.color333))
        priceSearchImg.setBackgroundResource(R.mipmap.icon_unselect_down)
        sort = 0
        refreshLayout.autoRefresh()
    }

    private fun priceSearchUp() {
        allSearchText.setTextColor(resources.getColor(R.color.color333))
        priceSearchText.setTextColor(resources.getColor(R.color.red))
        salesSearchText.setTextColor(resources.getColor(R.color.color333))
        newProductSearchText.setTextColor(resources.getColor(R.color.color333))
        priceSearchImg.setBackgroundResource(R.mipmap.icon_selected_up)
        sort = 4
        refreshLayout.autoRefresh()
    }

    private fun priceSearchDown() {
        allSearchText.setTextColor(resources.getColor(R.color.color333))
        priceSearchText.setTextColor(resources.getColor(R.color.red))
        salesSearchText.setTextColor(resources.getColor(R.color.color333))
        newProductSearchText.setTextColor(resources.getColor(R.color.color333))
        priceSearchImg.setBackgroundResource(R.mipmap.icon_selected_down)
        sort = 3
        refreshLayout.autoRefresh()
    }


    private fun salesSearch() {
        allSearchText.setTextColor(resources.getColor(R.color.color333))
        priceSearchText.setTextColor(resources.getColor(R.color.color333))
        salesSearchText.setTextColor(resources.getColor(R.color.red))
        newProductSearchText.setTextColor(resources.getColor(R.color.color333))
        priceSearchImg.setBackgroundResource(R.mipmap.icon_unselect_down)
        sort = 2
        refreshLayout.autoRefresh()
    }

    private fun newProductSearch() {
        allSearchText.setTextColor(resources.getColor(R.color.color333))
        priceSearchText.setTextColor(resources.getColor(R.color.color333))
        salesSearchText.setTextColor(resources.getColor(R.color.color333))
        newProductSearchText.setTextColor(resources.getColor(R.color.red))
        priceSearchImg.setBackgroundResource(R.mipmap.icon_unselect_down)
        sort = 1
        refreshLayout.autoRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        // Payment results, success or failure, and cart additions reload the list from page 1 and
        // refresh the badge, so row quantities match the cart. Any other state is ignored.
        when (message.state) {
            EventMessage.EventState.GO_SHOPPING,
            EventMessage.EventState.BACK_HOME//购物,返回首页
            -> {
                finish()
            }
            EventMessage.EventState.PAY_SUCCESS,//余额支付成功
            EventMessage.EventState.ALI_PAY_SUCCESS,//支付宝支付成功
            EventMessage.EventState.WECHAT_PAY_SUCCESS,//微信支付成功
            EventMessage.EventState.ALI_PAY_ERROR,//支付宝支付失败
            EventMessage.EventState.WECHAT_PAY_ERROR//微信支付失败
            -> {
                onRefresh()
                getCartList()
            }
            EventMessage.EventState.SHOPPING_CAR_ADD//添加购物车成功
            -> {
                onRefresh()
                getCartList()
            }
            else -> {

            }
        }
    }

    /**
     * Disables load-more while the first page loads, so a scroll cannot request a later page at
     * the same time; stopRefresh turns it back on.
     */
    private fun onRefresh() {
        adapter.setEnableLoadMore(false)
        page = 0
        getData()

    }

    /**
     * getData calls this on both success and failure, so the spinner stops and the badge is
     * refetched after every list request.
     */
    private fun stopRefresh() {
        adapter.setEnableLoadMore(true)
        refreshLayout.refreshComplete()
        getCartList()
    }

    private fun getData() {
        // The increment happens before the request, so page is 1 for a refresh and 2, 3 and so on
        // for each load-more call.
        page++
        val disposable = ApiServiceClient.apiService.getProductList(
                keyword, intent.getLongExtra("id", 0), sort, page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stopRefresh()
                    // Page 1 replaces the whole list; later pages are appended to it.
                    if (page == 1) {
                        adapter.setNewData(it.data.list)
                    } else {
                        adapter.addData(it.data.list)
                        recyclerView.requestLayout()
                    }
                    // With pageSize 10, a page of 7 items ends loading with no more requests. A
                    // full page of 10 lets the next scroll fetch another page, which may come back
                    // empty and end it then.
                    if (it.data.list.size < pageSize) adapter.loadMoreEnd(false) else adapter.loadMoreComplete()
                }, {
                    stopRefresh()
                })
        addDisposable(disposable)

    }

    /**
     * The badge shows the number of entries in the cart list, not the sum of their quantities. A
     * failed request leaves the badge unchanged.
     */
    private fun getCartList() {
        val disposable = ApiServiceClient.apiService.getCartList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    badge.setBadgeNumber(it.data.size)
                }, {
                })
        addDisposable(disposable)
    }

    private fun initRecyclerView() {
        refreshLayout.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                onRefresh()
            }
        })
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = adapter
        // Zero change duration, so setData on a single row (used by the plus and minus buttons)
        // redraws without a change animation.
        recyclerView.itemAnimator!!.changeDuration = 0
        adapter.setOnLoadMoreListener({ getData() }, recyclerView)//上拉加载
        // If the first page does not fill the screen, load-more is not triggered for it.
        adapter.disableLoadMoreIfNotFullPage(recyclerView)
        // Opens the details screen with the tapped product's id under Constant.ID.
        adapter.setOnItemClickListener { _, _, position ->
            startActivity<ProductDetailsActivity>(Constant.ID to adapter.data[position].id)
        }
        val emptyView = View.inflate(this, R.layout.list_empty_layout, null)
        emptyView.text.text = "这里空空如也"
        adapter.emptyView = emptyView
    }

    inner class Adapter : BaseQuickAdapter<StockProduct, BaseViewHolder>(R.layout.item_produt_list) {
        /**
         * Binds one product row: title, default SKU price and spec, image, and either the add
         * button or the quantity stepper. Which one shows depends on whether the product already
         * has a cart item with a quantity above 0.
         */
        override fun convert(helper: BaseViewHolder, item: StockProduct) {
            helper.apply {
                item.apply {
                    helper.setText(R.id.title, name)
                    val amountLayout = helper.getView<ConstraintLayout>(R.id.amount_layout)
                    val addShoppingCartView = helper.getView<FrameLayout>(R.id.add_shopping_cart)//添加到购物车
                    val plusView = helper.getView<TextView>(R.id.item_plus)//加
                    val lessView = helper.getView<TextView>(R.id.item_less)//减
                    val amountText = helper.getView<TextView>(R.id.item_amount)//更新选中数量
                    var selectedSku: PmsSkuStock? = null
                    // A recycled row still holds another product's price, spec and add button.
                    helper.setText(R.id.price, "").setText(R.id.spec, "")
                    addShoppingCartView.setOnClickListener(null)
                    if (!skuStockList.isNullOrEmpty()) {

                        // No break, so when several SKUs have defaultStatus 1, the last one wins.
                        // If none has it, the price, spec and add button stay cleared.
                        for (stock in item.skuStockList) {
                            if (stock.defaultStatus == 1) {
                                selectedSku = stock
                            }
                        }
                        //获取被选中的sku
                        if (selectedSku != null) {
                            // Shown through Double.toString, so a price of twelve reads 12.0.
                            helper.setText(R.id.price, selectedSku.price.toDouble().toString())
                            helper.setText(R.id.spec, selectedSku.sp1)
                            // The row switches to the stepper showing 1 before the server answers.
                            // addShoppingCart then reloads the list on success, or rebinds rows on
                            // failure.
                            addShoppingCartView.setOnClickListener {
                                if (Constant.IS_LOGIN) {
                                    addShoppingCart(item, selectedSku)
                                    addShoppingCartView.visibility = View.GONE
                                    amountLayout.visibility = View.VISIBLE
                                    amountText.text = "1"
                                } else {
                                    startActivity<LoginActivity>()

                                }

                            }
                        }
                    }
                    // A positive cart quantity overrides the add button, so a product already in
                    // the cart shows the stepper with its quantity.
                    if (item.cartItem != null && item.cartItem.quantity > 0) {
                        addShoppingCartView.visibility = View.GONE
                        amountLayout.visibility = View.VISIBLE
                        amountText.text = item.cartItem.quantity.toString()
                        // Plus and minus change the quantity locally, pass the previous value as
                        // old, and rebind only this row. For example, quantity 2 plus gives 3 with
                        // old 2.
                        plusView.setOnClickListener {
                            item.cartItem.quantity += 1
                            updateProductQuantity(item, item.cartItem.quantity - 1)
                            setData(helper.layoutPosition, item)
                        }
                        lessView.setOnClickListener {
                            item.cartItem.quantity -= 1
                            updateProductQuantity(item, item.cartItem.quantity + 1)
                            setData(helper.layoutPosition, item)
                        }

                    } else {
                        // Resets visibility, since a recycled row may still show another product's
                        // stepper.
                        addShoppingCartView.visibility = View.VISIBLE
                        amountLayout.visibility = View.GONE
                    }
                    loadImage(pic, helper.getView(R.id.image))


                }

            }
        }

    }


    /**
     * 添加购物车
     */
    fun addShoppingCart(item: StockProduct, skuStock: PmsSkuStock) {
        // Without login, nothing is sent and the login screen opens.
        if (Constant.IS_LOGIN) {

            // Adds one unit of the chosen SKU per call.
            val disposable = ApiServiceClient.apiService.addProductToCart(item.id, skuStock.id, 1)//需要购买的商品数量
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Success reloads from page 1, so the row takes its cart item and quantity
                        // from the server data.
                        onRefresh()

                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")

                    }, {
                        // The row already shows 1; binding it again from its item, which holds no
                        // cart quantity, brings back the add button.
                        toast("加入购物车失败")
                        adapter.notifyDataSetChanged()
                    })
            addDisposable(disposable)

        } else {
            startActivity<LoginActivity>()

        }

    }

    fun updateProductQuantity(item: StockProduct, old: Int) {//更新购物车某个产品的数量
        // Going below 1 (for example 1 → 0 with the minus button) removes the cart entry instead
        // of sending a zero quantity. A failed change puts back the old quantity.
        if (item.cartItem.quantity < 1) {
            deleteProductToCart(item, old)
        } else {
            // Sends the new quantity already stored in item.cartItem; old is used only to undo it
            // on failure.
            val disposable = ApiServiceClient.apiService.updateProductQuantity(item.cartItem.id, item.cartItem.quantity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")

                    }, {
                        toast("修改失败")
                        // Restores the value from before the tap and rebinds every row, so the
                        // stepper shows it again.
                        item.cartItem.quantity = old
                        adapter.notifyDataSetChanged()
                    })

            addDisposable(disposable)
        }
    }

    /**
     * Removes this product's single cart entry. The badge is refetched on both outcomes. On
     * failure the quantity returns to old (for example 1), and the row shows the stepper again
     * instead of the add button.
     */
    private fun deleteProductToCart(item: StockProduct, old: Int) {
        val disposable = ApiServiceClient.apiService.cartDelete(mutableListOf(item.cartItem.id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The list is not reloaded here. The row keeps the add button it got when
                    // setData rebound it at quantity 0.
                    getCartList()
                    postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                }, {
                    getCartList()
                    toast("删除失败")
                    item.cartItem.quantity = old
                    adapter.notifyDataSetChanged()
                })
        addDisposable(disposable)
    }

}
