/*
 * Shows one product, loaded by the id passed in the intent extra Constant.ID, and lets a logged-in
 * user pick a spec, add it to the cart, change its quantity and collect or uncollect the product.
 * getData fetches the details and, on success, fills the views, starts getCartList and rebuilds
 * the spec tags; it runs in onCreate, in onResume and after each successful add. The fields
 * product, sku, skuStockList, quantity, cartItemId and cartList are shared by the click handlers,
 * the text watcher and the network callbacks, and product, sku and skuStockList are lateinit, so
 * they can only be read once a getData call has succeeded. Each request runs on the io scheduler,
 * is delivered on the main thread and is registered with addDisposable. Cart and collection views
 * change before a request answers, and the error callbacks put them back.
 */
package com.valtabex.android.farmersmarket.ui.sort

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import com.valtabex.android.common.BannerGlideImageLoader
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.imageloader.GlideImageEngine
import com.valtabex.android.common.toArrayList
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ShoppingCartActivity
import com.bramevan.mall.model.OmsCartItem
import com.bramevan.mall.model.PmsSkuStock
import com.bramevan.mall.portal.domain.StockProduct
import com.maning.imagebrowserlibrary.MNImageBrowser
import com.youth.banner.Banner
import com.youth.banner.BannerConfig
import com.youth.banner.listener.OnBannerListener
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_product_details.*

import org.jetbrains.anko.UI
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class ProductDetailsActivity : BaseActivity() {
    lateinit var product: StockProduct
    /**
     * The spec currently chosen. getData sets it to the first spec or to the spec already in the
     * cart; the tag listener and the add button replace it.
     */
    lateinit var sku: PmsSkuStock
    lateinit var skuStockList: List<PmsSkuStock>
    private lateinit var badge: Badge
    /**
     * Mirrors the collected icon. The click handler flips it at once, getData resets it from
     * product.collection, and the failure callbacks of both collection requests restore it.
     */
    var isCollection = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_details)
        setStatusBar(topBarLayout)
        backBtn.setOnClickListener { onBackPressed() }
        commodityTextSelected()
        // The badge sits on the cart button and starts at 0; getCartList later sets it to the
        // number of entries in the user's cart.
        badge = QBadgeView(this).bindTarget(shoppingCart).setBadgeBackgroundColor(resources.getColor(R.color.red))
                .setBadgeTextColor(resources.getColor(R.color.white))
                .setBadgeNumber(0)

        // onResume also calls getData, so on first start the details are requested twice.
        getData()
        collectionLayout.setOnClickListener {
            if (Constant.IS_LOGIN) {
                // The icon and flag change before the server answers, and collectionProduct or
                // deleteCollectionProduct undo them on failure.
                if (!isCollection) {
                    collectionImg.setBackgroundResource(R.mipmap.icon_collected)
                    collectionText.setTextColor(resources.getColor(R.color.red))
                    isCollection = true
                    collectionProduct()
                } else {
                    collectionImg.setBackgroundResource(R.mipmap.icon_not_collected)
                    collectionText.setTextColor(resources.getColor(R.color.color666))
                    isCollection = false
                    deleteCollectionProduct()
                }

            } else {
                toast("请先登录")
                startActivity<LoginActivity>()
            }
        }
        shoppingCart.setOnClickListener {
            if (Constant.IS_LOGIN) {
                startActivity<ShoppingCartActivity>()
            } else {
                toast("请先登录")
                startActivity<LoginActivity>()
            }
        }
        addShoppingCart.setOnClickListener {
            if (Constant.IS_LOGIN) {
                if (flowLayout.selectedList.size > 0) {
                    // Every selected position is visited and each overwrites sku, so if several
                    // are selected the last one visited is the one added.
                    flowLayout.selectedList.iterator().forEach {
                        sku = skuStockList[it]
                    }

                    addShoppingCart.visibility = View.GONE
                    amountLayout.visibility = View.VISIBLE
                    // Set to 1 to match the count of 1 that addShoppingCart sends.
                    quantity = 1
                    addShoppingCart(product, sku)
                } else {
                    toast("请选择商品种类")
                }
            } else {
                toast("请先登录")
                startActivity<LoginActivity>()
            }
        }
        amountPlus.setOnClickListener {
            if (flowLayout.selectedList.size > 0) {
                // The value before the increment is passed as old so a failed update can restore
                // it; for example 3 becomes 4 and old is 3.
                ++quantity
                updateProductQuantity(cartItemId, quantity - 1)
                amountText.setText(quantity.toString())
            } else {
                toast("请选择商品种类")
            }
        }

        amountLess.setOnClickListener {
            if (flowLayout.selectedList.size > 0) {
                --quantity
                // old is the value before the decrement. Going from 1 to 0 passes old 1, and
                // because quantity is now below 1 the call deletes the cart item.
                updateProductQuantity(cartItemId, quantity + 1)
                // At 0 updateProductQuantity has just sent the delete, so the add button comes back
                // in place of the counter; a failed delete brings the counter back.
                if (quantity > 0) {
                    amountText.setText(quantity.toString())
                } else {
                    addShoppingCart.visibility = View.VISIBLE
                    amountLayout.visibility = View.GONE
                }
            } else {
                toast("请选择商品种类")
            }
        }

        amountText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // setText calls from the handlers also land here; they assign quantity first, so the
            // text equals quantity and no second request is sent.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!s.isBlank()) {
                    if (s.toString().toInt() != quantity) {
                        val old = quantity
                        // Accepted values lie strictly between 0 and sku.stock; with stock 10,
                        // typing 10 or 0 resets the count to 1. The reset setText re-enters this
                        // method, but quantity is already 1 then, so nothing more is sent.
                        if (s.toString().toInt() > 0 && s.toString().toInt() < sku.stock) {
                            quantity = s.toString().toInt()
                            updateProductQuantity(cartItemId, old)
                        } else {
                            quantity = 1
                            amountText.setText("1")
                            updateProductQuantity(cartItemId, old)
                        }
                    }
                }
            }

        })

        commodityText.setOnClickListener {
            commodityTextSelected()
            scrollView.fullScroll(NestedScrollView.FOCUS_UP)
        }
        detailsText.setOnClickListener {
            detailsTextSelected()
            // Scrolls so the top of richText, the HTML description, is at the top of the view.
            scrollView.scrollTo(0, richText.top)
        }
        serviceText.setOnClickListener {
            serviceTextSelected()
            scrollView.fullScroll(NestedScrollView.FOCUS_DOWN)
        }
        scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // Picks the highlighted tab from what is on screen: while any part of the banner
                // is visible, the commodity tab; otherwise, while hintLayout is visible, the
                // service tab; otherwise the details tab.
                val scrollBounds = Rect()

                scrollView.getHitRect(scrollBounds)
                if (banner.getLocalVisibleRect(scrollBounds)) {
                    commodityTextSelected()
                } else if (hintLayout.getLocalVisibleRect(scrollBounds)) {
                    serviceTextSelected()
                } else {
                    detailsTextSelected()
                }

            }

        })
    }

    /**
     * The three tab helpers differ only in which tab they enlarge: the selected one becomes 20sp
     * in color333 and the other two 18sp in color666.
     */
    private fun commodityTextSelected() {
        commodityText.textSize = 20f
        commodityText.setTextColor(resources.getColor(R.color.color333))
        detailsText.textSize = 18f
        detailsText.setTextColor(resources.getColor(R.color.color666))
        serviceText.textSize = 18f
        serviceText.setTextColor(resources.getColor(R.color.color666))
    }

    private fun serviceTextSelected() {
        serviceText.textSize = 20f
        serviceText.setTextColor(resources.getColor(R.color.color333))
        detailsText.textSize = 18f
        detailsText.setTextColor(resources.getColor(R.color.color666))
        commodityText.textSize = 18f
        commodityText.setTextColor(resources.getColor(R.color.color666))
    }

    private fun detailsTextSelected() {
        detailsText.textSize = 20f
        detailsText.setTextColor(resources.getColor(R.color.color333))
        commodityText.textSize = 18f
        commodityText.setTextColor(resources.getColor(R.color.color666))
        serviceText.textSize = 18f
        serviceText.setTextColor(resources.getColor(R.color.color666))

    }

    override fun onResume() {
        super.onResume()
        // Reloads the details, cart state and collection flag each time the screen returns to the
        // foreground.
        getData()
    }

    var cartList: List<OmsCartItem> = emptyList()//参与购物车的商品

    /**
     * On success the badge shows the number of cart entries and the list is kept for the spec
     * look-ups in getData and onSelected. On failure the list is emptied, so those look-ups find
     * nothing and show the add button.
     */
    fun getCartList() {
        addDisposable(ApiServiceClient.apiService.getCartList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    it?.let {
                        badge.setBadgeNumber(it.data.size)
                        cartList = it.data
                    }
                }, Consumer {
                    cartList = emptyList()
                }))
    }

    /**
     * Id of the cart entry the counter edits. getData sets it from product.cartItem and onSelected
     * from a matching cartList entry; it stays 0 until one of them sets it.
     */
    var cartItemId = 0L

    /**
     * @param item 商品
     * @param skuStock 商品属性
     * 直接添加购物车
     */
    private fun addShoppingCart(item: StockProduct, skuStock: PmsSkuStock) {
        if (Constant.IS_LOGIN)
            // Always adds a count of 1 for the given spec.
            addDisposable(ApiServiceClient.apiService.addProductToCart(item.id, skuStock.id, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // Reloads the details so that product.cartItem and cartItemId describe the
                        // new entry.
                        getData()
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                    }, Consumer {
                        // Nothing was added, so the add button comes back in place of the counter.
                        addShoppingCart.visibility = View.VISIBLE
                        amountLayout.visibility = View.GONE
                    }))
        else
            startActivity<LoginActivity>()
    }

    /**
     * The count the counter shows. It is changed before each request, and the failure callbacks
     * write back the old value.
     */
    var quantity: Int = 0
    private fun updateProductQuantity(cartItemId: Long, old: Int) {
        // A quantity below 1 removes the cart item instead of sending a zero quantity; amountLess
        // relies on this when it reaches 0. A failed change puts back the old quantity.
        if (quantity < 1)
            deleteProductToCart(cartItemId, old)
        else
            addDisposable(ApiServiceClient.apiService.updateProductQuantity(cartItemId, quantity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        postEvent(EventMessage.EventState.SHOPPING_CAR_ADD, "")
                        getCartList()
                    }, Consumer {
                        toast("修改失败")
                        quantity = old
                        amountText.setText(quantity.toString())
                    }))
    }

    /**
     * Sends a list holding just this one id. On success the cart list and badge are read again.
     */
    private fun deleteProductToCart(cartItemId: Long, old: Int) {
        addDisposable(ApiServiceClient.apiService.cartDelete(mutableListOf(cartItemId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    getCartList()
                }, Consumer {
                    // The item stays in the cart, so the counter comes back in place of the add
                    // button.
                    toast("删除失败")
                    quantity = old
                    amountText.setText(quantity.toString())
                    addShoppingCart.visibility = View.GONE
                    amountLayout.visibility = View.VISIBLE
                }))
    }

    private fun collectionProduct() {

        // The id extra defaults to 0 when it is missing from the intent.
        addDisposable(ApiServiceClient.apiService.collectionProduct(intent.getLongExtra(Constant.ID, 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    toast("收藏成功")
                }, Consumer {
                    // The icon and flag were already flipped; they go back to not collected.
                    toast("收藏失败")
                    collectionImg.setBackgroundResource(R.mipmap.icon_not_collected)
                    collectionText.setTextColor(resources.getColor(R.color.color666))
                    isCollection = false
                }))

    }

    private fun deleteCollectionProduct() {
        addDisposable(ApiServiceClient.apiService.deleteCollectionProduct(intent.getLongExtra(Constant.ID, 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    toast("取消收藏成功")
                }, Consumer {
                    toast("取消收藏失败")
                    collectionImg.setBackgroundResource(R.mipmap.icon_collected)
                    collectionText.setTextColor(resources.getColor(R.color.red))
                    isCollection = true
                }))

    }

    @SuppressLint("SetTextI18n")
    private fun getData() {
        // The product id comes from the intent; every view on this screen is filled from this one
        // response.
        addDisposable(ApiServiceClient.apiService.getProductDetails(intent.getLongExtra(Constant.ID, 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // getCartList answers asynchronously, so the cartList read further down is the
                    // one from the previous fetch, and on the first load it is still empty.
                    getCartList()
                    product = it.data
                    productTitle.text = product.name
                    intro.text = product.subTitle  //简介
                    skuStockList = product.skuStockList
                    // The shown price is always the first spec's price, turned into a double after
                    // the yuan sign, until a tag is chosen.
                    price.text = "￥" + skuStockList[0].price.toDouble()//商品的价格
                    sku = skuStockList[0]
                    isCollection=product.collection //是否收藏
                    if (isCollection) {
                        collectionImg.setBackgroundResource(R.mipmap.icon_collected)
                        collectionText.setTextColor(resources.getColor(R.color.red))
                    } else {
                        collectionImg.setBackgroundResource(R.mipmap.icon_not_collected)
                        collectionText.setTextColor(resources.getColor(R.color.color666))
                    }
                    //商品已在购物车中时显示数量栏
                    if (product.cartItem != null && product.cartItem.quantity > 0) {
                        addShoppingCart.visibility = View.GONE
                        amountLayout.visibility = View.VISIBLE
                        amountText.setText(product.cartItem.quantity.toString())
                        quantity = product.cartItem.quantity
                    } else {
                        addShoppingCart.visibility = View.VISIBLE
                        amountLayout.visibility = View.GONE
                    }

                    // One tag per spec, in list order, so a tag's position is also that spec's
                    // index in skuStockList.
                    val tagAll = skuStockList.map { pmsSkuStock -> pmsSkuStock.sp1 }//商品分类标签

                    //已在购物车中的规格默认选中，否则选中第一个
                    val tagSelects = if (product.cartItem != null) {
                        cartItemId = product.cartItem.id
                        skuStockList.indexOfFirst { it.id == product.cartItem.productSkuId }
                    } else {
                        val skuIds = skuStockList.map { pmsSkuStock -> pmsSkuStock.id }
                        val inCart = cartList.filter { omsCartItem -> omsCartItem.productId == product.id && skuIds.contains(omsCartItem.productSkuId) }
                        var index = 0
                        if (inCart.isNotEmpty()) {
                            for (omsCartItem in inCart) {
                                val found = skuStockList.find { stock -> omsCartItem.productSkuId == stock.id }
                                if (found != null) {
                                    sku = found
                                    // The index is looked up by the sp1 label, so when two specs
                                    // share a label it points at the first of them. Example: tags
                                    // red and blue with a blue entry in the cart give index 1.
                                    index = tagAll.indexOf(sku.sp1)
                                    break
                                }
                            }
                        }
                        index
                    }//购物车商品，给与tagFlowlayout 标签指定标签位置

                    flowLayout.adapter = object : TagAdapter<String>(tagAll) {
                        override fun getView(parent: FlowLayout, position: Int, name: String): View {
                            val tv = layoutInflater.inflate(R.layout.product_params_text,
                                    flowLayout, false) as TextView
                            tv.text = name
                            return tv
                        }

                        // Picking a tag switches sku and the price, then shows the counter with
                        // the cart's count if that spec is in cartList; otherwise it shows the add
                        // button and resets the count to 1.
                        override fun onSelected(position: Int, view: View?) {
                            super.onSelected(position, view)
                            sku = skuStockList[position]
                            price.text = "￥" + sku.price.toDouble()//切换商品规格
                            //所选规格已在购物车中时显示数量栏
                            cartList.filter { omsCartItem -> omsCartItem.productId == product.id && omsCartItem.productSkuId == sku.id }.run {
                                if (isNotEmpty()) {
                                    addShoppingCart.visibility = View.GONE
                                    amountLayout.visibility = View.VISIBLE
                                    quantity = get(0).quantity
                                    cartItemId = get(0).id
                                    amountText.setText(get(0).quantity.toString())
                                } else {
                                    addShoppingCart.visibility = View.VISIBLE
                                    amountLayout.visibility = View.GONE
                                    quantity = 1

                                    amountText.setText("1")

                                }

                            }

                        }
                    }
                    // Selects exactly one tag, the position worked out above.
                    flowLayout.adapter.setSelectedList(*intArrayOf(tagSelects))
                    val imagesUrl = ArrayList<String>()
                    val url = product.pic
                    imagesUrl.add(url)
                    // The banner gets a single image, product.pic, with no indicator and a 4000 ms
                    // play delay.
                    val cubeBanner = findViewById<View>(R.id.banner) as Banner
                    cubeBanner.setImageLoader(BannerGlideImageLoader())
                            .setImages(imagesUrl)
                            .setBannerStyle(BannerConfig.NOT_INDICATOR)
                            .isAutoPlay(true)
                            .setOnBannerListener(object : OnBannerListener {
                                override fun OnBannerClick(position: Int) {
                                    // Tapping opens a full-screen image browser at the tapped
                                    // position over the same image list.
                                    MNImageBrowser.with(this@ProductDetailsActivity)
                                            .setCurrentPosition(position)
                                            .setImageEngine(GlideImageEngine())
                                            .setImageList(imagesUrl.toArrayList())
                                            .setFullScreenMode(true)
                                            .show(banner)

                                }
                            })
                            .setDelayTime(4000)
                            .start()
                    // imagesUrl holds only product.pic here, so the page total shown is always 1.
                    totalPage.text = imagesUrl.size.toString()//轮播图的页数

                    banner.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                            UI {
                                // The pager position starts at 0, so page n is shown as n + 1.
                                currentPage.text = (position + 1).toString()
                            }
                        }

                        override fun onPageSelected(position: Int) {

                        }

                        override fun onPageScrollStateChanged(state: Int) {

                        }
                    })


                    // Renders the product's HTML description, the target that detailsText scrolls
                    // to.
                    richText.setHtml(product.detailMobileHtml)//网页html
                }, Consumer {
                    // A failed load is only logged; the views keep whatever they showed before.
                    loge(it.localizedMessage)
                }))
    }

}
