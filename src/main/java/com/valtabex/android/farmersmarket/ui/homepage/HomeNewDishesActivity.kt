/*
 * Shows new products in a two-column staggered grid with pull-to-refresh, and lets the user add a
 * product's default SKU to the cart or step its cart quantity up and down in place, with the
 * cart's entry count shown as a badge on the cart button. A refresh turns load-more off and
 * fetches the product list; success or failure then ends the refresh, marks the list as having no
 * more pages and reloads the cart list for the badge. Every server call runs on the io scheduler,
 * delivers on the main thread and is handed to addDisposable. Successful cart changes post
 * SHOPPING_CAR_ADD, and any such event received here triggers a refresh. A failed quantity change
 * or delete puts back the old quantity and rebinds all rows.
 */
package com.valtabex.android.farmersmarket.ui.homepage

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.event.EventMessage.EventState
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

import kotlinx.android.synthetic.main.activity_home_new_dishes.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class HomeNewDishesActivity : BaseActivity() {

    /**
     * Written by getCartList, so it must be bound before any load finishes; onCreate binds it
     * before starting the first refresh.
     */
    private lateinit var badge: Badge
    /**
     * Built with the activity, so its rows can call the activity's cart methods.
     */
    private val adapter = Adapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_new_dishes)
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
        // Starts at 0; each finished load replaces the number with the size of the cart list.
        badge = QBadgeView(this).bindTarget(shoppingCartLayout)
                .setBadgeBackgroundColor(resources.getColor(R.color.red))//设置背景颜色
                .setBadgeTextColor(resources.getColor(R.color.white))
                .setBadgeNumber(0)
        // Runs last so that the adapter, the pull handler and the badge that a load touches are
        // all in place.
        refreshLayout.autoRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        // BACK_HOME closes this screen, SHOPPING_CAR_ADD reloads the list and the badge, and every
        // other state is ignored.
        when (message.state) {
            EventState.BACK_HOME -> {
                finish()
            }
            EventState.SHOPPING_CAR_ADD -> {
                onRefresh()
            }
            else -> {}
        }
    }

    private fun onRefresh() {
        // Load-more stays off while the list reloads; stopRefresh turns it back on.
        adapter.setEnableLoadMore(false)
        getData()
    }

    /**
     * Runs after both a successful and a failed load.
     */
    private fun stopRefresh() {
        adapter.setEnableLoadMore(true)
        refreshLayout.refreshComplete()
        // Only one page is ever fetched, so the list is marked as having no more data right after
        // load-more is enabled again.
        adapter.loadMoreEnd()
        getCartList()
    }

    private fun getData() {
        //拉取新品
        val disposable = ApiServiceClient.apiService.getNewProductList().subscribeOn(Schedulers
                .io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stopRefresh()
                    // Replaces the whole list; on failure the previous rows stay.
                    adapter.setNewData(it.data)
                }, {
                    stopRefresh()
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

        // With no change animation, a row rebound through setData after a tap swaps its content
        // without a crossfade.
        recyclerView.itemAnimator!!.changeDuration = 0
    }

    /**
     * Starts with no data; rows arrive through setNewData.
     */
    inner class Adapter : BaseQuickAdapter<StockProduct, BaseViewHolder>(R.layout.item_produt_list, null) {

        @SuppressLint("SetTextI18n")
        override fun convert(helper: BaseViewHolder, item: StockProduct) {
            helper.setText(R.id.title, item.name)
            val amountLayout = helper.getView<ConstraintLayout>(R.id.amount_layout)
            val shoppingCart = helper.getView<FrameLayout>(R.id.add_shopping_cart)
            val more = helper.getView<TextView>(R.id.item_plus)
            val less = helper.getView<TextView>(R.id.item_less)
            val amount = helper.getView<TextView>(R.id.item_amount)
            var pmsSkuStock: PmsSkuStock? = null
            // A recycled row still holds another product's price, spec and add-to-cart click.
            helper.setText(R.id.money, "").setText(R.id.spec, "")
            shoppingCart.setOnClickListener(null)
            if (item.skuStockList != null && item.skuStockList.isNotEmpty()) {
                for (stock in item.skuStockList) {
                    // The last SKU with defaultStatus 1 wins. If none matches, price, spec and the
                    // add-to-cart click stay cleared.
                    if (stock.defaultStatus != null && stock.defaultStatus == 1) {
                        pmsSkuStock = stock
                    }
                }
                if (pmsSkuStock != null) {
                    // Printed through Double, so a price of 12 shows as "12.0" and 12.5 as "12.5".
                    helper.setText(R.id.money, pmsSkuStock.price.toDouble().toString())
                    helper.setText(R.id.spec, pmsSkuStock.sp1)
                    // The row switches to the stepper showing 1 before the server answers;
                    // addShoppingCart reverts or refreshes it from the result.
                    shoppingCart.setOnClickListener {
                        addShoppingCart(item, pmsSkuStock)
                        shoppingCart.visibility = View.GONE
                        amountLayout.visibility = View.VISIBLE
                        amount.text = "1"
                    }
                }

            }
            // Runs after the SKU block, so a product already in the cart shows the stepper
            // whatever its SKUs are.
            if (item.cartItem != null && item.cartItem.quantity > 0) {
                shoppingCart.visibility = View.GONE
                amountLayout.visibility = View.VISIBLE
                amount.text = item.cartItem.quantity.toString()
                more.setOnClickListener {
                    // The count is raised locally first, and the previous value is passed so a
                    // failed update can restore it; setData then rebinds only this row at its
                    // current position.
                    item.cartItem.quantity = item.cartItem.quantity + 1
                    updateProductQuantity(item, item.cartItem.quantity - 1)
                    setData(helper.layoutPosition, item)
                }
                less.setOnClickListener {
                    // Same as the plus button in reverse; for example 2 becomes 1 and sends an
                    // update, while 1 becomes 0 and sends a delete.
                    item.cartItem.quantity = item.cartItem.quantity - 1
                    updateProductQuantity(item, item.cartItem.quantity + 1)
                    setData(helper.layoutPosition, item)
                }
            } else {
                shoppingCart.visibility = View.VISIBLE
                amountLayout.visibility = View.GONE
            }


            loadImage(item.pic, helper.getView<View>(R.id.image) as ImageView)
        }
    }

    /**
     * The badge counts cart entries, not the sum of their quantities; a failed call leaves the
     * previous number.
     */
    private fun getCartList() {
        val disposable = ApiServiceClient.apiService.getCartList().subscribeOn(Schedulers.io
        ()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    badge.setBadgeNumber(it.data.size)
                }, {

                })
        addDisposable(disposable)
    }

    fun addShoppingCart(item: StockProduct, skuStock: PmsSkuStock) {
        if (Constant.IS_LOGIN) {
            val disposable = ApiServiceClient.apiService.addProductToCart(item.id, skuStock
            .id, 1).subscribeOn(Schedulers.io
            ()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Reloading fills the row's cart item from the server, so later taps work
                        // on the saved entry.
                        onRefresh()
                        postEvent(EventState.SHOPPING_CAR_ADD, "")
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

    /**
     * old is the quantity before the tap, kept for rollback.
     */
    fun updateProductQuantity(item: StockProduct, old: Int) {
        // Below 1 means remove. For example, quantity 1 and one "less" tap gives 0, which sends a
        // delete. A failed change puts back the old quantity.
        if (item.cartItem.quantity < 1) {
            deleteProductToCart(item, old)
        } else {
            val disposable = ApiServiceClient.apiService.updateProductQuantity(item.cartItem.id, item
                    .cartItem.quantity).subscribeOn(Schedulers.io
            ()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        postEvent(EventState.SHOPPING_CAR_ADD, "")
                    }, {
                        toast("修改失败")
                        item.cartItem.quantity = old
                        adapter.notifyDataSetChanged()
                    })
            addDisposable(disposable)
        }


    }

    private fun deleteProductToCart(item: StockProduct, old: Int) {
        // The delete call takes a list of cart item ids; here it holds just this one.
        val disposable = ApiServiceClient.apiService.cartDelete(mutableListOf(item.cartItem
        .id)).subscribeOn(Schedulers.io
        ()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The badge is reloaded whatever the outcome, since deleting changes the
                    // number of cart entries.
                    getCartList()
                    postEvent(EventState.SHOPPING_CAR_ADD, "")
                }, {
                    getCartList()
                    toast("删除失败")
                    item.cartItem.quantity = old
                    adapter.notifyDataSetChanged()
                })
        addDisposable(disposable)
    }
}
