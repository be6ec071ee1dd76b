/*
 * Shows a two-column product search list that loads in pages, and lets the user put a product's
 * default SKU in the cart or change its cart quantity from each row. A search action on the
 * keyboard, or a pull-to-refresh, resets paging and fetches page 1; scrolling to the end fetches
 * the next page through the same getData path. Rows are bound by the inner Adapter, whose click
 * handlers call addShoppingCart or updateProductQuantity. These send the change to the server and
 * post SHOPPING_CAR_ADD on success; on failure they restore the local quantity and rebind. The
 * screen closes on a BACK_HOME event.
 */
package com.valtabex.android.farmersmarket.ui.homepage

import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.closeSoftKeyInput
import com.valtabex.android.common.loading
import com.valtabex.android.common.loadImage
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

import kotlinx.android.synthetic.main.activity_search.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class SearchActivity : BaseActivity() {


    /**
     * Number of the last page requested. onRefresh sets it to 0 and getData raises it before each
     * call, so a refresh asks for page 1 and each load-more asks for the next one.
     */
    private var page: Int = 0
    /**
     * Items asked for per page; a reply with fewer than this marks the list as fully loaded.
     */
    private val pageSize = 10


    private val adapter = Adapter()
    /**
     * Query sent with every page request. It stays empty until a search is submitted, so a
     * pull-to-refresh before that sends an empty keyword.
     */
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setStatusBar(toolbar)
        initRecyclerView()
        registerEvent()
        // Hides the keyboard before closing the screen.
        back_layout.setOnClickListener {
            closeSoftKeyInput(this)
            finish()
        }

        searchEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // A blank entry, such as only spaces, becomes the empty string; otherwise the text
                // is kept untrimmed, so "apple " is sent with its trailing space.
                keyword = if (!searchEdit.text.toString().isBlank()) searchEdit.text.toString() else ""
                onRefresh()
            }
            // Returning false leaves the action unconsumed.
            false
        }

        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // The clear button shows only while the box holds non-blank text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isBlank()) {
                    close.visibility = View.GONE
                } else {
                    close.visibility = View.VISIBLE
                }
            }
        })

        close.setOnClickListener {
            // Clearing the text hides the clear button through the watcher above; the list keeps
            // its last results.
            searchEdit.setText("")
        }
    }

    override fun onResume() {
        super.onResume()
        // Waits 800 ms after each resume, then focuses the search box and opens the keyboard for
        // it.
        searchEdit.postDelayed(Runnable {
            searchEdit.apply {
                isFocusable = true
                requestFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(searchEdit, 0)
            }

        }, 800)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(event: EventMessage) {
        // Any other event state is ignored.
        if (event.state == EventMessage.EventState.BACK_HOME) {
            finish()
        }
    }


    private fun onRefresh() {
        // Load-more is turned off while page 1 loads, so the list's load-more does not fire during
        // the refresh.
        loading(this, true)
        adapter.setEnableLoadMore(false)
        page = 0
        getData()
    }

    private fun stopRefresh() {
        // Called from both the success and the failure branch of getData, so the spinner, the
        // pull-to-refresh header and the load-more footer are released either way.
        adapter.setEnableLoadMore(true)
        refreshLayout.refreshComplete()
        adapter.loadMoreComplete()
        loading(this, false)
    }

    private fun getData() {
        // Incremented before the request, so the reply handler reads the page it asked for.
        page++
        addDisposable(ApiServiceClient.apiService
                .getProductList(keyword, null, 0, page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stopRefresh()
                    // Page 1 replaces the whole list; later pages are appended.
                    if (page == 1) {
                        adapter.setNewData(it.data.list)
                    } else {
                        adapter.addData(it.data.list)
                        recyclerView.requestLayout()
                    }
                    // Example: with pageSize 10, a reply of 7 items tells the adapter there is
                    // nothing more; a reply of exactly 10 leaves load-more on, and the next page
                    // may come back empty.
                    if (it.data.list.size < pageSize) adapter.loadMoreEnd()
                }, {
                    stopRefresh()
                }))
    }


    private fun initRecyclerView() {
        refreshLayout.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                onRefresh()
            }
        })

        // Two columns scrolling vertically, with items of uneven height staggered.
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        recyclerView.adapter = adapter

        // Reaching the end loads the next page with the current keyword.
        adapter.setOnLoadMoreListener({
            getData()

        }, recyclerView)
        adapter.disableLoadMoreIfNotFullPage(recyclerView)

        // Opens the tapped product's details, passing its id under Constant.ID.
        adapter.setOnItemClickListener { _, _, position ->
            startActivity<ProductDetailsActivity>(Constant.ID to adapter.data[position].id)
        }

        // Shown by the adapter when the list is empty.
        val emptyView = View.inflate(this, R.layout.list_empty_layout, null)
        adapter.emptyView = emptyView
    }

    /**
     * Binds one product per row: title, image, default SKU price and spec, and either an add
     * button or the cart quantity controls.
     */
    inner class Adapter : BaseQuickAdapter<StockProduct, BaseViewHolder>(R.layout.item_produt_list, null) {

        override fun convert(helper: BaseViewHolder, item: StockProduct) {
            helper.setText(R.id.title, item.name)

            val amountLayout = helper.getView<ConstraintLayout>(R.id.amount_layout)
            val addShoppingCart = helper.getView<FrameLayout>(R.id.add_shopping_cart)
            val itemPlus = helper.getView<TextView>(R.id.item_plus)
            val itemLess = helper.getView<TextView>(R.id.item_less)
            val itemAmount = helper.getView<TextView>(R.id.item_amount)


            // Holds the SKU picked as default while scanning the product's SKU list.
            var defaultSkuStock: PmsSkuStock? = null
            // A recycled row still holds another product's price, spec and add button click.
            helper.setText(R.id.item_price, "").setText(R.id.spec, "")
            addShoppingCart.setOnClickListener(null)

            // If several SKUs have defaultStatus 1, the last one wins. If none has it, price, spec
            // and the add button's click listener stay cleared.
            item.skuStockList?.let {
                if (it.isNotEmpty()) {
                    for (sku in it) {
                        if (sku.defaultStatus == 1) {
                            defaultSkuStock = sku
                        }
                    }
                    defaultSkuStock?.apply {
                        //加单个商品到购物车
                        helper.setText(R.id.item_price, price.toDouble().toString())
                        helper.setText(R.id.spec, sp1)
                        addShoppingCart.setOnClickListener {
                            addShoppingCart(item, this)
                            addShoppingCart.visibility = View.GONE
                            amountLayout.visibility = View.VISIBLE
                            // Shows 1 straight away, before the server replies. The refresh after
                            // a successful add then rebinds from server data; a failed one
                            // rebinds the row as it was.
                            itemAmount.text = "1"
                        }
                    }
                }
            }
            //添加该商品数量到购物车
            if (item.cartItem != null && item.cartItem.quantity > 0) {

                // A product already in the cart shows its quantity controls in place of the add
                // button.
                addShoppingCart.visibility = View.GONE
                amountLayout.visibility = View.VISIBLE
                itemAmount.text = item.cartItem.quantity.toString()

                // Example: quantity 2 becomes 3 locally, 2 is passed as the value to restore on
                // failure, and the row is rebound at once.
                itemPlus.setOnClickListener {
                    item.cartItem.quantity = item.cartItem.quantity + 1
                    updateProductQuantity(item, item.cartItem.quantity - 1)
                    // setData replaces the item at this row's position, which runs convert again
                    // with the new quantity.
                    setData(helper.layoutPosition, item)
                }

                // Going from 1 to 0 makes updateProductQuantity delete the cart entry instead of
                // updating it.
                itemLess.setOnClickListener {
                    item.cartItem.quantity = item.cartItem.quantity - 1
                    updateProductQuantity(item, item.cartItem.quantity + 1)
                    setData(helper.layoutPosition, item)
                }
            } else {
                // Products not in the cart, or with quantity 0, show the add button.
                addShoppingCart.visibility = View.VISIBLE
                amountLayout.visibility = View.GONE
            }


            val image = helper.getView<ImageView>(R.id.image)
            val url = item.pic
            url.loadImage(image)
        }
    }

    fun addShoppingCart(item: StockProduct, skuStock: PmsSkuStock) {
        // Only a logged-in user can add; otherwise the login screen opens and nothing is sent.
        if (Constant.IS_LOGIN) {
            addDisposable(ApiServiceClient.apiService
                    .addProductToCart(item.id, skuStock.id, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                        // Reloads from page 1 so rows get their cart quantities from the server.
                        onRefresh()
                    }, {
                        // The row already shows 1; binding it again from its item, which holds no
                        // cart quantity, brings back the add button.
                        toast("加入购物车失败")
                        adapter.notifyDataSetChanged()
                    }))
        } else {
            startActivity<LoginActivity>()
        }
    }

    fun updateProductQuantity(item: StockProduct, old: Int) {
        // A quantity below 1 removes the entry; any other value is sent as is. A failed update or
        // delete puts back the old quantity.
        if (item.cartItem.quantity < 1) {
            deleteProductToCart(item, old)
        } else {
            addDisposable(ApiServiceClient.apiService
                    .updateProductQuantity(item.cartItem.id, item.cartItem.quantity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // No reload follows, since the local item already holds the new quantity.
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                    }, {
                        toast("修改失败")
                        item.cartItem.quantity = old
                        adapter.notifyDataSetChanged()
                    }))
        }
    }

    private fun deleteProductToCart(item: StockProduct, old: Int) {
        // Deletes by cart entry id, sent as a one-element list.
        addDisposable(ApiServiceClient.apiService
                .cartDelete(mutableListOf(item.cartItem.id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The item keeps quantity 0, so its rebound row already shows the add button.
                    postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                }, {
                    toast("删除失败")
                    item.cartItem.quantity = old
                    adapter.notifyDataSetChanged()
                }))
    }

}
