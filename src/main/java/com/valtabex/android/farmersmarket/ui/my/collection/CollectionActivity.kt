/*
 * Shows the user's collected products, grouped under tags, and lets each row open product details,
 * leave the collection, or go into the cart with a quantity stepper. A pull-to-refresh calls
 * getData, which fills both adapters from one response: the tag list gets a first entry built from
 * the response's top-level name, count and collection, then the category collections, while the
 * product list shows the top-level collection. Picking a tag swaps the product list locally, with
 * no request. Cart taps in the row adapter call back into the activity, which sends the request,
 * posts a cart event and then reloads or undoes the local change. Every subscription is passed to
 * addDisposable.
 */
package com.valtabex.android.farmersmarket.ui.my.collection

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import com.valtabex.android.common.widget.pulltorefresh.PtrHandler
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.sort.ProductDetailsActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.OmsCartItem
import com.bramevan.mall.model.PmsSkuStock
import com.bramevan.mall.portal.domain.CartCollectionProduct
import com.bramevan.mall.portal.domain.UmsCollectionItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_collection.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class CollectionActivity : GreenActionBarActivity() {

    private val adapter:Adapter by lazy { Adapter() }

    private val tagAdapter : TagAdapter by lazy {
        TagAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        setActionBarTitle("我的收藏")
        // Tapping the tag header shows or hides the tag list. Picking a tag also hides it.
        tagLayout.setOnClickListener{
            tagList.visibility = if(tagList.visibility==View.VISIBLE) View.GONE else View.VISIBLE
        }
        // initRecyclerView runs before autoRefresh so that the refresh handler calling getData is
        // already set when the refresh starts.
        initRecyclerView()
        refreshLayout.autoRefresh()
    }
    private fun initRecyclerView(){
        // Each pull-down reloads the whole collection from the server in one request. There is no
        // paging.
        refreshLayout.setPtrHandler(object :PtrHandler{
            override fun onRefreshBegin(layout: PtrFrameLayout) {
                getData()
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)

        recyclerView.adapter = adapter
        // The product id is read from the adapter's current data, so after a tag pick it belongs
        // to that tag's list.
        adapter.setOnItemClickListener { _, _, position ->
            startActivity<ProductDetailsActivity>(Constant.ID to adapter.data[position].id)
        }
        // Shown by the adapter whenever its list is empty, including after a tag with no products
        // is picked.
        val emptyView = View.inflate(applicationContext,R.layout.list_empty_layout,null)
        adapter.emptyView =  emptyView
        adapter.setCartDeleteListener { product, position ->
            cancelCollection(product.productId,position)
        }
        //标签
        tagList.layoutManager = StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL)

        tagList.adapter = tagAdapter

        // Marks the picked tag by name, rebinds every tag so only matching names are highlighted,
        // and shows that tag's products. No request is made.
        tagAdapter.setOnItemClickListener { _, _, position ->

            tagAdapter.selectedItem = tagAdapter.data[position].name
            tagAdapter.notifyDataSetChanged()
            tagText.text = tagAdapter.data[position].name
            adapter.setNewData(tagAdapter.data[position].collection)
            tagList.visibility = View.GONE
        }
        // setData and notifyDataSetChanged rebind rows on each cart tap. A zero change duration
        // swaps the row at once instead of cross-fading it. The !! throws if the list has no item
        // animator.
        recyclerView.itemAnimator!!.changeDuration = 0

    }
    /**
     * Runs on success and on failure, so the pull-down spinner never stays open. loadMoreEnd tells
     * the adapter there is nothing further to load.
     */
    private fun stopRefresh(){
        refreshLayout.refreshComplete()
        adapter.loadMoreEnd()
    }
    private fun getData(){
        val disposable = ApiServiceClient.apiService.getCollectionList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stopRefresh()
                    tagText.text = it.data.name
                    // Example: a response named N with 5 products and 2 categories gives 3 tags.
                    // The first is N with count 5, so picking it brings back the list shown after
                    // loading.
                    val categoryCollection = it.data.categoryCollection
                    val list = arrayListOf<UmsCollectionItem>()
                    val item = UmsCollectionItem()
                    item.name =it.data.name
                    item.count = it.data.count
                    item.collection = it.data.collection
                    list.add(item)
                    list.addAll(categoryCollection)
                    // The product list starts on the top-level collection, matching the header
                    // text set above.
                    adapter.setNewData(it.data.collection)
                    tagAdapter.setNewData(list)
                },{
                    stopRefresh()
                    loge(it.localizedMessage)
                })
        addDisposable(disposable)
    }
    private fun cancelCollection(productId:Long , position: Int){
        val disposable = ApiServiceClient.apiService.deleteCollectionProduct(productId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The row goes at once, then the reload refreshes the tag counts and lists
                    // from the server.
                    adapter.remove(position)
                    getData()
                },{

                })
        addDisposable(disposable)
    }
    /**
     * 添加到购物车
     */
    internal fun addShoppingCart(productId: Long, skuId: Long) {
        if (Constant.IS_LOGIN) {
            val disposable = ApiServiceClient.apiService.addProductToCart(productId, skuId, 1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Reloads so the row gets the server's cart item (with its id) for plus/minus.
                        getData()
                        // Posted after every successful add so that other screens can refresh
                        // their cart.
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD,"")
                    },{
                        // Nothing was added: the row's local cart item goes, so the add button
                        // comes back.
                        toast("加入购物车失败")
                        // Only the first row with this productId loses its local cart item. The
                        // rebind then shows the add button, because the row has no cart item.
                        adapter.data.find { it.productId == productId }?.cartItem = null
                        adapter.notifyDataSetChanged()
                    })
            addDisposable(disposable)
        }else{
            startActivity<LoginActivity>()
        }
    }
    internal fun updateProductQuantity(cartItem: OmsCartItem, old: Int){
        // A quantity below 1 deletes the cart line, as the cart screen does. 1 and above are sent
        // as an update. A failed change puts back the old quantity.
        if (cartItem.quantity.toInt() < 1){
            // Example: minus on quantity 1 makes it 0, so the line is deleted, not updated. The
            // rebind then shows the add button, since the quantity is not above 0.
            deleteProductToCart(cartItem, old)
        }else{
            val disposable = ApiServiceClient.apiService.updateProductQuantity(cartItem.id, cartItem.quantity)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                // A refused change reloads, so the row shows the server's quantity again.
                if (it.code != 200) getData()
                postEvent(EventMessage.EventState.SHOPPING_CAR_ADD,"")
            },{
                toast("修改失败")
                cartItem.quantity = old
                adapter.notifyDataSetChanged()
            })
            addDisposable(disposable)
        }

    }
    /**
     * On success nothing reloads. The row already shows the add button, because its quantity is 0.
     */
    private fun deleteProductToCart(cartItem: OmsCartItem, old: Int){
        val disposable = ApiServiceClient.apiService.cartDelete(mutableListOf(cartItem.id)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    postEvent(EventMessage.EventState.SHOPPING_CAR_ADD,"")
                },{
                    toast("删除失败")
                    // Puts back the quantity from before the minus tap, so the stepper reappears
                    // with it after the rebind.
                    cartItem.quantity = old
                    adapter.notifyDataSetChanged()
                })
        addDisposable(disposable)

    }
    inner class  TagAdapter : BaseQuickAdapter<UmsCollectionItem,BaseViewHolder>(R.layout.item_collection_tag,null){
        /**
         * The tag name last picked. Rows are matched by name, so tags that share a name are
         * highlighted together.
         */
        var selectedItem : String = ""
        override fun convert(helper: BaseViewHolder, item: UmsCollectionItem) {
            helper.setText(R.id.tag_text,item.name)
            helper.setText(R.id.num,item.count.toInt().toString())
            // A selected tag gets the highlight colours and shows the icon in place of its count.
            // Other tags show their count on the plain background.
            if (selectedItem == item.name){
                helper.getView<ConstraintLayout>(R.id.container).setBackgroundColor(resources.getColor(R.color.tab_selected_bg))
                helper.getView<TextView>(R.id.tag_text).setTextColor(resources.getColor(R.color.tab_selected_color))
                helper.getView<ImageView>(R.id.icon).visibility = View.VISIBLE
                helper.getView<TextView>(R.id.num).visibility = View.GONE
            }else{
                helper.getView<ConstraintLayout>(R.id.container).setBackgroundColor(resources.getColor(R.color.f5))
                helper.getView<TextView>(R.id.tag_text).setTextColor(resources.getColor(R.color.color333))
                helper.getView<ImageView>(R.id.icon).visibility = View.GONE
                helper.getView<TextView>(R.id.num).visibility = View.VISIBLE
            }
        }

    }
    inner class  Adapter : BaseQuickAdapter<CartCollectionProduct, BaseViewHolder>(R.layout.item_collection_produt_list,null){
        var deleteListener: ((CartCollectionProduct, Int) -> Unit)? = null

        /**
         * Called with the product and its position when the row's delete button is tapped. The
         * activity uses it to leave the collection.
         */
        fun setCartDeleteListener(listener:(CartCollectionProduct, Int)->Unit) {
            this.deleteListener = listener
        }
        override fun convert(helper: BaseViewHolder, item: CartCollectionProduct) {
            helper.setText(R.id.title,item.productName)
            val popularCartLayout = helper.getView<ConstraintLayout>(R.id.amount_layout)
            val addShoppingCart = helper.getView<FrameLayout>(R.id.add_shopping_cart)
            val itemPlus = helper.getView<TextView>(R.id.item_plus)
            val itemLess = helper.getView<TextView>(R.id.item_less)
            val itemText = helper.getView<TextView>(R.id.item_text)
            // defaultStatus默认状态  1 默认  0 非默认
            var mSkuStock: PmsSkuStock? = null
            // A recycled row still holds another product's price, spec and add-to-cart click.
            helper.setText(R.id.price, "").setText(R.id.spec, "")
            addShoppingCart.setOnClickListener(null)

            if (!item.skuStockList.isNullOrEmpty()) {
                //查找默认的sku信息
                for (skuStock in item.skuStockList) {
                    if (skuStock.defaultStatus == 1) {
                        mSkuStock = skuStock
                    }
                }
                if (mSkuStock != null) {
                    helper.setText(R.id.price,mSkuStock.price.toDouble().toString())
                    helper.setText(R.id.spec,mSkuStock.sp1)
                    addShoppingCart.setOnClickListener {
                        if (Constant.IS_LOGIN) {
                            // Sends the add request with quantity 1, which reloads on success or
                            // clears this local cart item on failure.
                            this@CollectionActivity.addShoppingCart(item.productId, mSkuStock.id)
                            // A local cart item with quantity 1 is attached so the rebind below
                            // shows the quantity stepper without waiting for the server. It has no
                            // id, so plus and minus wait for the reload's cart item.
                            val cartItem = OmsCartItem()
                            cartItem.quantity = 1
                            item.cartItem = cartItem
                            // Replaces the item at the row's current position and rebinds it, so
                            // the stepper shows quantity 1 straight away.
                            setData(helper.layoutPosition, item)
                        }else{
                            startActivity<LoginActivity>()
                        }

                    }
                }
            }
            // A cart item with quantity 0 or below counts as not in the cart, so the add button
            // comes back.
            if (item.cartItem != null && item.cartItem.quantity.toInt() > 0) {
                addShoppingCart.visibility = View.GONE
                popularCartLayout.visibility = View.VISIBLE
                itemText.text = item.cartItem.quantity.toInt().toString()
                itemPlus.setOnClickListener {
                    // The local item from an add tap has no id yet. Taps are ignored until the
                    // reload brings the server's cart item.
                    if (item.cartItem.id == null) return@setOnClickListener
                    val cartItem = item.cartItem
                    cartItem.quantity = item.cartItem.quantity+1
                    // Example: quantity 2 becomes 3 and old is 3-1 = 2. If the request fails,
                    // updateProductQuantity puts back 2.
                    updateProductQuantity(cartItem, cartItem.quantity-1)
                    setData(helper.layoutPosition, item)
                }

                itemLess.setOnClickListener {
                    if (item.cartItem.id == null) return@setOnClickListener
                    val cartItem = item.cartItem
                    cartItem.quantity = item.cartItem.quantity-1
                    // Example: quantity 1 becomes 0 and old is 1, so updateProductQuantity takes
                    // the delete path.
                    updateProductQuantity(cartItem, cartItem.quantity+1)
                    setData(helper.layoutPosition, item)
                }
            }else{
                addShoppingCart.visibility = View.VISIBLE
                popularCartLayout.visibility = View.GONE
            }
            item.productPic.loadImage(helper.getView<ImageView>(R.id.image))
            // adapterPosition is read at tap time, so it follows the row after earlier removals.
            helper.getView<View>(R.id.delete_button).setOnClickListener {
                deleteListener?.let {
                    it(item,helper.adapterPosition)
                }
            }
        }

    }
}
