/*
 * Collects a refund request for one or more order items and submits it. The items to refund arrive
 * through the intent and are stored in companion-object lists, so they outlive this instance and
 * are cleared only in onDestroy. The screen shows those items and their total, loads the allowed
 * return reasons, and lets the user attach photos picked or captured through Matisse. On submit it
 * either posts the refund directly or first uploads the photos and then posts the refund with the
 * returned paths. The list adapter wraps the shared list itself, so onResume redraws it and
 * recomputes the total.
 */
package com.valtabex.android.farmersmarket.ui.my.order.refund

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.entity.OrderItemEntity
import com.valtabex.android.common.utils.Arith
import com.valtabex.android.common.filesToMultipartBodyParts
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.loading
import com.valtabex.android.common.toRequestBody
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.OmsOrderReturnReason
import com.bramevan.mall.portal.domain.OmsOrderReturnApplyParam
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.PicassoEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_apply_refund.*
import me.zhouzhuo.zzimagebox.ZzImageBox
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import per.goweii.anylayer.AnimHelper
import per.goweii.anylayer.AnyLayer

class ApplyRefundActivity : GreenActionBarActivity() {

    companion object {
        /**
         * Both lists live in the companion object, so every instance of this activity, and any
         * other code in the process, sees the same list objects until onDestroy clears them.
         */
        val refundProductList: MutableList<OrderItemEntity> = mutableListOf()
        val refundAllProductList: MutableList<OrderItemEntity> = mutableListOf()
    }

    /**
     * The adapter holds the same list object as refundProductList, so any change to that list
     * shows up after notifyDataSetChanged.
     */
    private val adapter: OrderProductAdapter by lazy { OrderProductAdapter(refundProductList) }
    /**
     * Assigned only in the success handler of getReason and read immediately after, so it is never
     * read before it is set.
     */
    private lateinit var reasonEntityList: List<OmsOrderReturnReason>
    private var reasonList: List<String> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_refund)
        setActionBarTitle("申请退款")

        // The intent item is appended to whatever the shared list already holds, and a null extra
        // adds nothing.
        val product = intent.getParcelableExtra<OrderItemEntity>("refundProduct")
        val allProduct = intent.getParcelableArrayListExtra<OrderItemEntity>("refundAllProductList")
        product?.let {
            refundProductList.add(product)
        }
        if (allProduct != null && allProduct.isNotEmpty()) {
            refundAllProductList.addAll(allProduct)
        }
        initRecyclerView()
        getReason()

        // Until the reasons have arrived, for example after a failed request, a tap asks for them
        // again instead of opening an empty dialog.
        reasonSelectLayout.setOnClickListener {
            if (reasonList.isEmpty()) getReason() else showReasonDialog()
        }

        imageBox.setOnImageClickListener(object : ZzImageBox.OnImageClickListener {
            override fun onImageClick(position: Int, url: String, realPath: String, realType: Int, iv: ImageView) {
            }

            override fun onDeleteClick(position: Int, url: String, realPath: String, realType: Int) {
                imageBox.removeImage(position)
            }

            override fun onAddClick() {
                // The subscriber gets true only when all three permissions are granted. Only then
                // does it open the picker, which returns at most three images per pick through
                // onActivityResult under IMAGE_REQUEST_CODE.
                val disposable = mRxPermissions.request(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                    .subscribe {
                        if (it) {
                            Matisse.from(this@ApplyRefundActivity)
                                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                .maxSelectable(3)
                                .capture(true)
                                .captureStrategy(CaptureStrategy(true, "com.valtabex.android.farmersmarket.fileprovider"))
                                .imageEngine(PicassoEngine())
                                .theme(R.style.Matisse_Dracula)
                                .forResult(Constant.IMAGE_REQUEST_CODE)
                        }
                    }
                addDisposable(disposable)
            }
        })

        edit.setOnClickListener {
            startActivity<ApplyRefundListActivity>()
        }

        submit.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        // The loading indicator appears before validation, so the blank-reason branch must hide it
        // again before returning.
        loading(this, true, "正在提交...")
        val param = OmsOrderReturnApplyParam()
        val sb = StringBuilder()
        // Joins the item ids with commas, for example ids 5, 8 and 9 become "5,8,9".
        refundProductList.forEach {
            sb.append(it.id)
            if (it.id != refundProductList.last().id) {
                sb.append(",")
            }
        }
        if (refundText.text.toString().isBlank()) {
            toast("请选择退款原因")
            loading(this, false)
            return
        }
        // The order id comes from the first item, so submitting needs at least one item in the
        // list.
        param.orderId = refundProductList[0].orderId
        param.orderItemId = sb.toString()
        param.reason = refundText.text.toString()
        param.description = refundInstructions.text.toString()
        // With no attached images the refund is posted at once. Otherwise the upload has to finish
        // first.
        if (imageBox.allImages == null || imageBox.allImages.isEmpty()) {
            val disposable = ApiServiceClient.apiService
                .applyRefund(param.toRequestBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(this, false)
                    toast(it.message)
                    finish()
                }, {
                    loading(this, false)
                    toast("提交失败")
                })
            addDisposable(disposable)
        } else {
            // Upload the proof images first, then submit the refund with their paths
            val disposable = ApiServiceClient.apiService
                .uploadImageList(imageBox.allImages.filesToMultipartBodyParts())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // This sets proofPics on the main thread before flatMap moves to the io thread
                    // and serializes param. The request body therefore includes the uploaded
                    // paths.
                    param.proofPics = it.data
                }
                .observeOn(Schedulers.io())
                .flatMap {
                    ApiServiceClient.apiService.applyRefund(param.toRequestBody())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(this, false)
                    toast(it.message)
                    finish()
                }, {
                    // This error handler covers a failure in either the upload or the refund
                    // request, and the screen stays open in both cases.
                    loading(this, false)
                    toast("提交失败")
                })
            addDisposable(disposable)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // The shared list can change while this screen is paused, so the rows are redrawn and the
        // total in moneyText computed again on return.
        adapter.notifyDataSetChanged()
        var price = 0.0
        refundProductList.forEach {
            // The total is the sum of price times quantity. For example, 12.5 x 2 plus 3.0 x 1
            // gives 28.0, shown as "￥28.0". A null productPrice throws here.
            price += Arith.mul(it.productPrice!!, it.productQuantity)
        }

        moneyText.text = "\uffe5$price"
    }

    private fun initRecyclerView() {
        // Vertical scrolling is turned off, so the list never scrolls by itself.
        productList.layoutManager = object : LinearLayoutManager(applicationContext) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        productList.adapter = adapter
    }

    private fun getReason() {
        val disposable = ApiServiceClient.apiService
            .getReason()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                reasonEntityList = it.data
                // Only reasons with status 1 are offered. Until this response arrives, reasonList
                // is empty.
                reasonList = reasonEntityList.filter {
                    it.status == 1
                }.map {
                    it.name
                }
            }, {
                toast("获取退款原因失败")
            })
        addDisposable(disposable)
    }

    private fun showReasonDialog() {
        // The reason dialog slides in from the bottom. Tapping the view with id close dismisses
        // it.
        AnyLayer.with(this)
            .contentView(R.layout.dialog_refund_reason)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.BOTTOM)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    // This local reasonList shadows the field, which is why the reason strings are
                    // reached through this@ApplyRefundActivity.
                    val reasonList = anyLayer.getView(R.id.reasonList) as RecyclerView
                    val reasonAdapter = ReasonAdapter(this@ApplyRefundActivity.reasonList)
                    reasonList.layoutManager = LinearLayoutManager(this@ApplyRefundActivity)
                    // The row matching the reason already shown in refundText starts out checked.
                    // A fresh adapter is built each time the dialog opens.
                    reasonAdapter.selectedItem = refundText.text.toString()
                    reasonList.adapter = reasonAdapter
                    // Tapping a row is the only action that writes the chosen reason into
                    // refundText and closes the dialog.
                    reasonAdapter.setOnItemClickListener { _, _, position ->
                        reasonAdapter.selectedItem = this@ApplyRefundActivity.reasonList[position]
                        reasonAdapter.notifyDataSetChanged()
                        refundText.text = this@ApplyRefundActivity.reasonList[position]
                        anyLayer.dismiss()
                    }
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
            .onClickToDismiss(R.id.close)
            .show()
    }

    /**
     * Keeps a single selection by string equality with selectedItem. A row whose text equals it
     * shows a checked box.
     */
    inner class ReasonAdapter(list: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(
        R.layout.item_delivery_time_list, list) {

        var selectedItem: String = ""

        override fun convert(helper: BaseViewHolder, item: String) {
            helper.setText(R.id.text, item)
            val checkbox = helper.getView<CheckBox>(R.id.checkbox)
            val text = helper.getView<TextView>(R.id.text)

            checkbox.isChecked = item == selectedItem
            // Tapping the checkbox moves the check mark inside the dialog but leaves refundText
            // and the dialog as they are.
            checkbox.setOnClickListener {
                selectedItem = item
                notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        // Clearing here lets the next instance start from empty shared lists. The clear happens
        // before the superclass teardown.
        refundProductList.clear()
        refundAllProductList.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This handles only a successful result from the image picker that carries data. Cancelled
        // or empty results are ignored.
        if (data != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == Constant.IMAGE_REQUEST_CODE) {
                    val list = Matisse.obtainPathResult(data)
                    list.forEach {
                        // imageBox.count is read before each add and supplies both the tag suffix
                        // and the type. With two images already present, the next one gets tag
                        // "tag2" and type 2.
                        imageBox.addImageWithRealPathAndType(it, "tag" + imageBox.count, imageBox.count)
                    }
                }
            }
        }
    }

    inner class OrderProductAdapter(list: List<OrderItemEntity>) : BaseQuickAdapter<OrderItemEntity, BaseViewHolder>(
        R.layout.item_product, list) {
        override fun convert(helper: BaseViewHolder, item: OrderItemEntity) {
            loadImage(item.productPic, helper.getView<ImageView>(com.gw.swipeback.R.id.image))
            helper.setText(R.id.title, item.productName)
            // The spec values are joined with single spaces and nulls print as empty. So sp1
            // "Red", sp2 null and sp3 "L" give "Red  L".
            helper.setText(R.id.tv_product_specification, "${item.sp1 ?: ""} ${item.sp2 ?: ""} ${item.sp3 ?: ""}")
            helper.setText(R.id.priceTv, "${item.productPrice}")
            helper.setText(R.id.numText, "x${item.productQuantity}")
        }
    }
}
