/*
 * Shows hot products in a two-column grid and lets a logged-in user add a product to the cart or
 * change its cart quantity from each row. A pull-to-refresh, started once in onCreate, calls
 * onRefresh, which loads the list. stopRefresh then ends the refresh, re-enables load more and
 * refetches the cart so the badge count is updated. Row buttons change the cart through
 * addShoppingCart, updateProductQuantity and deleteProductToCart, and each posts SHOPPING_CAR_ADD
 * on success. The badge must exist before getCartList runs, because its callback writes to it.
 */
package com.valtabex.android.farmersmarket.ui.homepage

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.Constant
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.widget.headerview.KYLHeaderView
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

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class HomeRecommendedActivity : BaseActivity() {

    /**
     * Inner adapter, so row click handlers can call this activity's cart methods directly.
     */
    private val adapter = Adapter()

    private lateinit var badge: Badge


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_recommended)
        registerEvent()
        setSupportActionBar(find(R.id.toolbar));
        setStatusBar(find<Toolbar>(R.id.toolbar))
        initRecyclerView()
        find<FrameLayout>(R.id.back_layout).setOnClickListener { finish() }
        find<FrameLayout>(R.id.shoppingCartLayout).setOnClickListener {
            startActivity<ShoppingCartActivity>()
        }

        // The badge sits on the cart icon and starts at 0 until getCartList returns. It shows how
        // many cart entries there are, not the sum of their quantities.
        badge = QBadgeView(this)
            .bindTarget(find<FrameLayout>(R.id.shoppingCartLayout))
            .setBadgeBackgroundColor(resources.getColor(R.color.red))
            .setBadgeTextColor(resources.getColor(R.color.white))
            .setBadgeNumber(0)

        // The cart is fetched here and again after every refresh. autoRefresh starts a refresh
        // through the handler set in initRecyclerView.
        getCartList()
        find<KYLHeaderView>(R.id.refreshLayout).autoRefresh()

    }

    /**
     * Runs on the main thread. BACK_HOME closes the screen, SHOPPING_CAR_ADD reloads the list so
     * cart quantities are current, and any other state is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        when (message.state) {
            EventMessage.EventState.BACK_HOME -> {
                finish()
            }
            EventMessage.EventState.SHOPPING_CAR_ADD -> {
                onRefresh()
            }
        }
    }

    private fun onRefresh() {
        // Load more stays off while a refresh is in progress and is turned back on in stopRefresh.
        adapter.setEnableLoadMore(false)
        getData()
    }

    /**
     * Called on both success and failure of getData, so the header never stays stuck refreshing.
     * loadMoreEnd marks the list as complete, because the whole list arrives in one response.
     */
    private fun stopRefresh() {
        adapter.setEnableLoadMore(true)
        find<KYLHeaderView>(R.id.refreshLayout).refreshComplete()
        adapter.loadMoreEnd()
        getCartList()
    }

    private fun getData() {
        addDisposable(
            ApiServiceClient.apiService.getHotProductList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ entity ->
                    stopRefresh()
                    // Replaces the whole list, including each product's cartItem, which the rows
                    // use to choose between the add button and the stepper.
                    adapter.setNewData(entity.data)
                }, { e ->
                    stopRefresh()
                })
        )
    }


    private fun initRecyclerView() {
        find<KYLHeaderView>(R.id.refreshLayout).setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                onRefresh()
            }
        })
        // Two vertical columns, and items of different heights pack into them.
        find<RecyclerView>(R.id.recyclerView).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        find<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no change animation, rebinding a row after plus or minus updates the count without
        // a cross-fade. The !! throws if the RecyclerView has no item animator.
        find<RecyclerView>(R.id.recyclerView).itemAnimator!!.changeDuration = 0
    }


    /**
     * Errors are ignored, so the badge keeps its last number.
     */
    private fun getCartList() {
        addDisposable(
            ApiServiceClient.apiService.getCartList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ entity ->
                    badge.setBadgeNumber(entity.data.size)
                }, {})
        )
    }

    private fun addShoppingCart(item: StockProduct, skuStock: PmsSkuStock) {
        // Login is checked at click time. Without it the login screen opens and no request is
        // sent.
        if (Constant.IS_LOGIN) {
            addDisposable(
                ApiServiceClient.apiService.addProductToCart(item.id, skuStock.id, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ entity ->
                        onRefresh()
                        // Posts the same state that onEventMessage reacts to by reloading.
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")

                    }, {
                        // The stepper already shows 1; binding the row again from its item, which
                        // holds no cart quantity, puts back the add button.
                        toast("加入购物车失败")
                        adapter.notifyDataSetChanged()
                    })
            )
        } else {
            startActivity<LoginActivity>()
        }

    }

    /**
     * When this is called, item.cartItem.quantity already holds the new value, and old is the
     * value before the click. For example, plus at 3 sets 4 and passes 3, and a failure restores
     * 3.
     */
    private fun updateProductQuantity(item: StockProduct, old: Int) {
        // Going below 1 deletes the cart entry instead of sending quantity 0. For example,
        // pressing minus at 1 gives 0, which calls deleteProductToCart. A failed change puts back
        // the old quantity.
        if (item.cartItem.quantity < 1) {
            deleteProductToCart(item, old)
        } else {
            // A success only posts the event. The row already shows the new count, so it is not
            // rebound here.
            addDisposable(
                ApiServiceClient.apiService
                    .updateProductQuantity(item.cartItem.id, item.cartItem.quantity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ entity ->
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                    }, { e ->
                        toast("修改失败")
                        item.cartItem.quantity = old
                        adapter.notifyDataSetChanged()
                    })
            )
        }
    }

    /**
     * Sends a one-element id list. The badge is refetched on both outcomes, because the number of
     * entries may have changed.
     */
    private fun deleteProductToCart(item: StockProduct, old: Int) {
        addDisposable(
            ApiServiceClient.apiService.cartDelete(mutableListOf(item.cartItem.id))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ entity ->
                    getCartList()
                    postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                }, { e ->
                    getCartList()
                    toast("删除失败")
                    // Putting back the old quantity, such as 1, and rebinding shows the stepper
                    // again instead of the add button.
                    item.cartItem.quantity = old
                    adapter.notifyDataSetChanged()
                })
        )
    }

    /**
     * Starts with no data (null) and is filled by setNewData.
     */
    inner class Adapter : BaseQuickAdapter<StockProduct, BaseViewHolder>(
        R.layout.item_produt_list,
        null
    ) {
        /**
         * Rows are recycled, so text, listeners and visibility are reset or set again on every
         * path through this method.
         */
        override fun convert(helper: BaseViewHolder, item: StockProduct) {
            helper.setText(R.id.title, item.name)
            val layout = helper.getView<ConstraintLayout>(R.id.amount_layout)
            val shoppingCartLayout = helper.getView<FrameLayout>(R.id.add_shopping_cart)
            val add = helper.getView<TextView>(R.id.item_plus)
            val subtract = helper.getView<TextView>(R.id.item_less)
            val mount = helper.getView<TextView>(R.id.item_mount)

            // The last SKU marked as default is used for price, spec and adding to the cart.
            // Without one they stay cleared, as a recycled row still holds another product's.
            var skuStock: PmsSkuStock? = null
            helper.setText(R.id.price, "").setText(R.id.spec, "")
            shoppingCartLayout.setOnClickListener(null)
            if (!item.skuStockList.isNullOrEmpty()) {
                for (data in item.skuStockList) {
                    if (data.defaultStatus == 1) {
                        skuStock = data
                    }
                }
                if (skuStock != null) {
                    // The price is shown as a Double string, so a whole price of 5 shows as "5.0".
                    helper.setText(
                        R.id.price,
                        skuStock.price.toDouble().toString()
                    )
                    helper.setText(R.id.spec, skuStock.sp1)
                    // The row switches to the stepper and shows 1 right away, before the server
                    // answers.
                    shoppingCartLayout.setOnClickListener {
                        addShoppingCart(item, skuStock)
                        shoppingCartLayout.visibility = View.GONE
                        layout.visibility = View.VISIBLE
                        mount.text = "1"
                    }
                }
            }

            // The stepper appears only for a positive cart quantity. A null cartItem or a quantity
            // of 0 shows the add button, and the plus and minus listeners are then left unset.
            if (item.cartItem != null) {
                if (item.cartItem.quantity > 0) {
                    shoppingCartLayout.visibility = View.GONE
                    layout.visibility = View.VISIBLE
                    mount.text = "${item.cartItem.quantity}"
                    add.setOnClickListener {
                        // The quantity changes locally first, then the previous value is passed as
                        // old. setData rebinds the row at its current position so the new count
                        // shows at once.
                        item.cartItem.quantity += 1
                        updateProductQuantity(item, item.cartItem.quantity - 1)
                        setData(helper.layoutPosition, item)
                    }
                    subtract.setOnClickListener {
                        item.cartItem.quantity -= 1
                        updateProductQuantity(item, item.cartItem.quantity + 1)
                        // Minus at 1 leaves 0, so the rebind takes the branch that shows the add
                        // button again.
                        setData(helper.layoutPosition, item)
                    }
                } else {
                    shoppingCartLayout.visibility = View.VISIBLE
                    layout.visibility = View.GONE
                }
            } else {
                shoppingCartLayout.visibility = View.VISIBLE
                layout.visibility = View.GONE
            }

            val pic = item.pic
            // The image is loaded on every bind, so a recycled row replaces the previous product's
            // picture.
            loadImage(pic, helper.getView(R.id.image) as ImageView)
        }
    }
}
