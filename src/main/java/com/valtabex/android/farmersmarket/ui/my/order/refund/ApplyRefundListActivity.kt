/*
 * Lets the user pick which products of an order go into a refund. It edits a selection shared with
 * ApplyRefundActivity through its refundAllProductList and refundProductList. The list shows every
 * product, and selectedList starts as a copy of the current picks. Each checkbox or row tap
 * toggles one item, rebinds the list and resyncs the select-all box. Confirm writes the picks back
 * only if at least one is chosen, so closing without confirming leaves the shared selection
 * unchanged.
 */
package com.valtabex.android.farmersmarket.ui.my.order.refund

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.CheckBox
import android.widget.ImageView
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.entity.OrderItemEntity
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.widget.easylayout.EasyConstraintLayout
import com.valtabex.android.farmersmarket.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.activity_apply_refund_list.*
import org.jetbrains.anko.toast

class ApplyRefundListActivity : GreenActionBarActivity() {

    /**
     * Shows all products of the order as held by ApplyRefundActivity.
     */
    private val adapter by lazy { Adapter(ApplyRefundActivity.refundAllProductList) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_refund_list)
        setActionBarTitle("申请退款")
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // start with the products already chosen for the refund
        adapter.selectedList.addAll(ApplyRefundActivity.refundProductList)
        adapter.notifyDataSetChanged()

        confirm.setOnClickListener {
            if (!adapter.selectedList.isEmpty()) {
                // Clear then addAll replaces the shared picks in place, keeping the same list
                // object that ApplyRefundActivity holds.
                ApplyRefundActivity.refundProductList.clear()
                ApplyRefundActivity.refundProductList.addAll(adapter.selectedList)
                this@ApplyRefundListActivity.finish()
            } else {
                toast("至少添加一件商品")
            }
        }

        allCheckLayout.setOnClickListener {
            // toggles the box and runs its listener so the selection follows
            all_checkbox.performClick()
        }
        // Runs after the seeding above, so the box starts checked when every product is already
        // picked.
        refreshAllCheck()

        all_checkbox.setOnClickListener {
            // By the time this runs, performClick has already flipped isChecked, so the new state
            // decides: checked copies every item in, and unchecked empties the selection.
            if (all_checkbox.isChecked) {
                adapter.selectedList.clear()
                adapter.selectedList.addAll(adapter.data)
                adapter.notifyDataSetChanged()
            } else {
                adapter.selectedList.clear()
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun refreshAllCheck() {
        // Compares sizes only; with no products at all, 0 equals 0 and the box is checked.
        all_checkbox.isChecked = adapter.selectedList.size == adapter.data.size
    }

    inner class Adapter(list: List<OrderItemEntity>) : BaseQuickAdapter<OrderItemEntity,
            BaseViewHolder>(R.layout.item_product_check, list) {
        /**
         * Items chosen on this screen. Membership goes through contains and remove, so it follows
         * OrderItemEntity equality.
         */
        val selectedList = mutableListOf<OrderItemEntity>()
        override fun convert(helper: BaseViewHolder, item: OrderItemEntity) {
            val picStr = item.productPic
            val imageView = helper.getView<ImageView>(R.id.image)
            picStr.loadImage(imageView)
            helper.setText(R.id.title, item.productName)
            helper.setText(R.id.spec, "${item.sp1 ?: ""} ${item.sp2 ?: ""} ${item.sp3 ?: ""}")
            helper.setText(R.id.price, item.productPrice.toString())
            helper.setText(R.id.amount, "x${item.productQuantity.toString()}")
            val checkBox = helper.getView<CheckBox>(R.id.checkbox)
            // This value is read once per bind, and both toggles below use it. It stays current
            // because each toggle rebinds every row through notifyDataSetChanged.
            val isSelected = selectedList.contains(item)
            checkBox.setOnClickListener {
                if (isSelected) {
                    selectedList.remove(item)
                } else {
                    selectedList.add(item)
                }
                notifyDataSetChanged()
                // Keeps select-all in step; for example, picking the last of 3 items makes both
                // sizes 3 and checks the box.
                refreshAllCheck()
            }
            // Tapping anywhere on the row toggles the item the same way as the checkbox.
            helper.getView<EasyConstraintLayout>(R.id.container).setOnClickListener {
                if (isSelected) {
                    selectedList.remove(item)
                } else {
                    selectedList.add(item)
                }
                notifyDataSetChanged()
                refreshAllCheck()
            }
            checkBox.isChecked = isSelected
        }
    }
}
