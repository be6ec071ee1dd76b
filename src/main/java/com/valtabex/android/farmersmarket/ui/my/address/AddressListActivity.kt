/*
 * Shows the signed-in user's delivery addresses in a list and reloads them from the API on every
 * resume, so additions or edits made in AddressNewActivity appear on return. The toolbar's right
 * text opens AddressNewActivity with no extras, while each row's edit link opens it with that
 * address's id. When the activity is launched with the extra isSelect equal to 1, tapping a row
 * posts that address as an ADDRESS_SELECTED event and closes the screen.
 */
package com.valtabex.android.farmersmarket.ui.my.address

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView

import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.UmsMemberReceiveAddress

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_address_list.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class AddressListActivity : BaseActivity() {

    /**
     * Created with the activity; initRecyclerView attaches it and getData replaces its contents.
     */
    private val adapter: Adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_list)
        setStatusBar(toolbar)
        back_layout.setOnClickListener {
            finish()
        }
        right_text.setOnClickListener {
            startActivity<AddressNewActivity>()
        }
        initRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate refreshes the list each time the user comes back
        // from the add or edit screen.
        getData()
    }

    private fun initRecyclerView() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        // Taps act only when isSelect is 1; with the default 0 the list is view-only and row taps
        // do nothing.
        adapter.setOnItemClickListener { _, _, i ->
            if (intent.getIntExtra("isSelect", 0) == 1) {
                // The click position indexes straight into the adapter's current data.
                postEvent(EventMessage.EventState.ADDRESS_SELECTED, adapter.data[i])
                finish()
            }
        }
        (View.inflate(this, R.layout.list_empty_layout, null).apply {
            // The adapter shows this view whenever its data is empty, telling the user there is no
            // delivery address yet.
            this@apply.findViewById<TextView>(R.id.text).text = "暂无收货地址"
        }).let {
            adapter.setEmptyView(it)
        }
    }

    private fun getData() {
        // The request runs on the io scheduler and results are handled on the main thread.
        val disposable = ApiServiceClient.apiService.getAddressList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // setNewData replaces the whole list, so repeated resumes show the server's
                    // current state instead of appending duplicates.
                    adapter.setNewData(it.data)
                }, {
                    // On failure the previous list is left as it was and only a toast is shown.
                    toast("获取收货地址失败")
                })
        addDisposable(disposable)
    }

    inner class Adapter : BaseQuickAdapter<UmsMemberReceiveAddress, BaseViewHolder>(R.layout.item_address_list, null) {
        override fun convert(helper: BaseViewHolder, item: UmsMemberReceiveAddress) {
            helper.setText(R.id.receiverName, item.name)
            helper.setText(R.id.phone, item.phoneNumber)
            // Joined with spaces in the order province, city, region, then the detailed address.
            helper.setText(R.id.address, "${item.province} ${item.city} ${item.region} ${item.detailAddress}")
            // The default badge shows only when defaultStatus is exactly 1; any other value hides
            // it.
            helper.getView<TextView>(R.id.is_default).visibility = if (item.defaultStatus == 1) View.VISIBLE else View.GONE
            helper.getView<TextView>(R.id.edit).setOnClickListener {
                // Passes the row's id under Constant.ID so the form opens that address for
                // editing.
                startActivity<AddressNewActivity>(Constant.ID to item.id)
            }
        }
    }
}
