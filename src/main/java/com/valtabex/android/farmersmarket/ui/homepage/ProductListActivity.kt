/*
 * Shows a two-column staggered grid of products loaded from a portal path built from the launching
 * intent's "url" extra. From each row the user can put the product's default sku in the cart, then
 * raise or lower its quantity. Loading starts from an automatic pull-to-refresh, and load-more
 * stays off while a request is running. Quantity changes update the item's cartItem locally and
 * rebind the row before the API answers; on success SHOPPING_CAR_ADD is posted, and on failure the
 * old quantity is restored and all rows are rebound. A BACK_HOME event closes the screen.
 */
package com.valtabex.android.farmersmarket.ui.homepage

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.Constant
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import com.valtabex.android.common.widget.pulltorefresh.PtrHandler
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.sort.ProductDetailsActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.PmsSkuStock
import com.bramevan.mall.portal.domain.StockProduct

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_product_list.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ProductListActivity : GreenActionBarActivity() {

    /**
     * One adapter serves the whole screen; refresh, row binding and the cart callbacks all read or
     * rebind it, and setNewData replaces its list whole.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list)
        setActionBarTitle("商品列表")
        initRecyclerView()
        registerEvent()
        // autoRefresh reaches onRefresh through the PtrHandler set in initRecyclerView, so that
        // setup has to run first.
        refreshLayout.autoRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        // Only BACK_HOME is acted on; every other state is ignored here.
        when (message.state) {
            EventMessage.EventState.BACK_HOME -> {
                finish()
            }
        }
    }

    private fun onRefresh() {
        // Load-more is turned off while the request runs; stopRefresh turns it back on and at once
        // marks the end, so the list only ever holds one page.
        adapter.setEnableLoadMore(false)
        getData()
    }

    private fun stopRefresh() {
        adapter.setEnableLoadMore(true)
        refreshLayout.refreshComplete()
        adapter.loadMoreEnd()
    }

    private fun getData() {
        // For example, an extra of "/home/list" makes the request path "portal/home/list".
        val url = "portal" + intent.getStringExtra("url")
        ApiServiceClient.urlApiService.getBannerProductList(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                stopRefresh()
                adapter.setNewData(it.data)
            }, {
                // On error the previous list stays on screen; only the refresh indicator and
                // load-more state are reset.
                stopRefresh()
            }).let(::addDisposable)
    }

    private fun initRecyclerView() {

        refreshLayout.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                onRefresh()
            }
        })

        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = adapter
        // The click position indexes adapter.data directly, and the product id travels under
        // Constant.ID.
        adapter.setOnItemClickListener { _, _, position ->
            startActivity<ProductDetailsActivity>(Constant.ID to adapter.data[position].id)
        }

        // The inflated empty layout is shown whenever the adapter's list is empty.
        View.inflate(this, R.layout.list_empty_layout, null).let(adapter::setEmptyView)
    }

    inner class Adapter : BaseQuickAdapter<StockProduct, BaseViewHolder>(R.layout.item_produt_list, null) {

        override fun convert(helper: BaseViewHolder, item: StockProduct) {

            helper.setText(R.id.title, item.name)
            val amountLayout = helper.getView<ConstraintLayout>(R.id.amount_layout)
            val addShoppingCartView = helper.getView<FrameLayout>(R.id.add_shopping_cart)
            val itemPlus = helper.getView<TextView>(R.id.item_plus)
            val itemLess = helper.getView<TextView>(R.id.item_less)
            val itemCount = helper.getView<TextView>(R.id.item_count)
            var skuStock: PmsSkuStock? = null
            // a recycled row still holds another product's price, spec and add click
            helper.setText(R.id.price, "").setText(R.id.spec, "")
            addShoppingCartView.setOnClickListener(null)
            // With no sku marked default, price and spec stay blank and the add button keeps no
            // click listener.
            if (item.skuStockList != null && item.skuStockList.isNotEmpty()) {
                // the last sku marked as default wins
                for (sku in item.skuStockList) {
                    if (sku.defaultStatus != null && sku.defaultStatus == 1) {
                        skuStock = sku
                    }
                }

                skuStock?.let { sku ->
                    helper.setText(R.id.price, "${sku.price.toDouble()}")
                    helper.setText(R.id.spec, sku.sp1)
                    addShoppingCartView.setOnClickListener {
                        addShoppingCart(item, sku)
                        addShoppingCartView.visibility = View.GONE
                        amountLayout.visibility = View.VISIBLE
                        itemCount.text = "1"
                    }
                }

            }

            // A missing cartItem or a quantity of zero or less shows the add button; otherwise the
            // counter is shown, and only then are the plus and minus listeners set.
            if (item.cartItem == null || item.cartItem.quantity <= 0) {
                addShoppingCartView.visibility = View.VISIBLE
                amountLayout.visibility = View.GONE
            } else {
                val cartItem = item.cartItem
                addShoppingCartView.visibility = View.GONE
                amountLayout.visibility = View.VISIBLE
                itemCount.text = "${item.cartItem.quantity}"
                itemPlus.setOnClickListener {
                    // For example, quantity 2 becomes 3 and 2 is passed as the old value; setData
                    // rebinds the row with the new count before the server answers.
                    cartItem.quantity = cartItem.quantity + 1
                    updateProductQuantity(item, cartItem.quantity - 1)
                    setData(helper.layoutPosition, item)
                }
                itemLess.setOnClickListener {
                    // Going from 1 to 0 passes 1 as the old value, and updateProductQuantity then
                    // deletes the cart item; the rebind shows the add button again.
                    cartItem.quantity = cartItem.quantity - 1
                    updateProductQuantity(item, cartItem.quantity + 1)
                    setData(helper.layoutPosition, item)
                }
            }

            // Loaded on every bind, so a recycled row gets this product's picture.
            item.pic.loadImage(helper.getView<ImageView>(R.id.image))
        }
    }


    /**
     * Callers must give the default sku of the row's product; a request is sent only when logged
     * in, and otherwise the login screen opens.
     */
    internal fun addShoppingCart(item: StockProduct, sku: PmsSkuStock) {
        if (Constant.IS_LOGIN) {
            ApiServiceClient.apiService
                    .addProductToCart(item.id, sku.id, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                        // A full refresh is needed so this product comes back with a real
                        // cartItem; without it the row would keep a counter with no plus or minus
                        // listener.
                        onRefresh()
                    }, {
                        // the row already shows 1; binding it again from its item, which holds no
                        // cart quantity, brings back the add button
                        toast("加入购物车失败")
                        adapter.notifyDataSetChanged()
                    })
                    .let(::addDisposable)
        } else {
            startActivity<LoginActivity>()
        }
    }

    // a quantity below one removes the item from the cart; a failed change puts back the old one
    internal fun updateProductQuantity(item: StockProduct, old: Int) {
        // Callers reach this only from rows whose cartItem is non-null, and the new quantity is
        // already set on it.
        if (item.cartItem.quantity < 1) {
            deleteProductToCart(item, old)
            return
        }
        ApiServiceClient.apiService.updateProductQuantity(item.cartItem.id
                , item.cartItem.quantity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                }, {
                    toast("修改失败")
                    // Putting back the old value and rebinding all rows undoes the count that the
                    // click already showed.
                    item.cartItem.quantity = old
                    adapter.notifyDataSetChanged()
                })
                .let(::addDisposable)
    }

    private fun deleteProductToCart(item: StockProduct, old: Int) {
        // The server takes a list of ids; here it always holds just this one cart item.
        ApiServiceClient.apiService
                .cartDelete(mutableListOf(item.cartItem.id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                }, {
                    toast("删除失败")
                    // Rebinding with the restored quantity brings the counter back in place of the
                    // add button.
                    item.cartItem.quantity = old
                    adapter.notifyDataSetChanged()
                })
                .let(::addDisposable)
    }
}
