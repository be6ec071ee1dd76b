/*
 * Lets the user fill in a receiving address and either create it or, when started with a nonzero
 * ID extra, load, update or delete the stored one. The region can be set in two ways. One is a
 * three-level picker whose lists are parsed from province JSON on an IO thread. The other is a
 * location screen that also returns the detail address and coordinates. Both write the same
 * province, city and region fields. Save and edit copy those fields and the form into
 * requestEntity and send it, finishing on code 200. Every subscription is handed to addDisposable.
 */
package com.valtabex.android.farmersmarket.ui.my.address

import android.annotation.SuppressLint
import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.valtabex.android.common.Constant
import com.valtabex.android.common.ProvinceEntity
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.closeSoftKeyInput
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.isMobileNO
import com.valtabex.android.common.location.LocationActivity
import com.valtabex.android.common.loading
import com.valtabex.android.common.toRequestBody
import com.valtabex.android.common.utils.ProvinceUtil
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.google.gson.Gson
import com.bramevan.mall.model.UmsMemberReceiveAddress
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import org.json.JSONArray
import per.goweii.anylayer.AnimHelper
import per.goweii.anylayer.AnyLayer

class AddressNewActivity : BaseActivity() {

    companion object {
        /**
         * Request code for LocationActivity; onActivityResult acts only on results carrying this
         * code.
         */
        private const val LOCATION = 201
    }


    /**
     * 1 marks the address as default and any other value does not; it is sent as defaultStatus and
     * drives the switch image.
     */
    private var isDefault: Int = 0
    /**
     * Set only in onCreate when the ID extra is nonzero; it routes the right_text click to edit()
     * instead of save().
     */
    private var isEdit = false
    /**
     * province, city and region stay empty until a picker confirm, a location result or the loaded
     * details fill them; the area text is built from the same three values.
     */
    private var province: String = ""
    private var city: String = ""
    private var region: String = ""
    /**
     * Coordinates kept as strings; only the location result and the loaded details set them, so
     * the region picker never changes them.
     */
    private var lat = ""
    private var lon = ""
    /**
     * Parallel picker columns: options2Items[i] holds the city names of province i, and
     * options3Items[i][j] holds the areas of city j in province i.
     */
    private val options1Items:MutableList<String> = arrayListOf()
    private val options2Items = arrayListOf<MutableList<String>>()
    private val options3Items = arrayListOf<ArrayList<MutableList<String>>>()
    /**
     * Field copy of the parsed provinces in the same order as options1Items, so picker positions
     * can index it.
     */
    private val provinceList = arrayListOf<ProvinceEntity>()
    /**
     * Starts empty for a new address; in edit mode the loaded object replaces it, so server fields
     * not shown on the form are sent back unchanged.
     */
    private var requestEntity = UmsMemberReceiveAddress()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_new)
        val toolbar: Toolbar = this.findViewById(R.id.toolbar)
        this.setStatusBar(toolbar)
        this.findViewById<FrameLayout>(R.id.back_layout).setOnClickListener {
            finish()
        }
        this.findViewById<TextView>(R.id.right_text).setOnClickListener {
            if (isEdit) edit()
            else save()
        }

        // The callback runs when the user confirms; the three Ints are the selected positions in
        // each column.
        val citySelectPicker = OptionsPickerBuilder(this
            ) { options1: Int, options2: Int, options3: Int, _ ->
                //返回的分别是三个级别的选中位置
                val view = findViewById<TextView>(R.id.area)
                // The first two positions index provinceList directly, so they rely on options1Items
                // and options2Items being built in the same order as provinceList. The region comes
                // from options3Items, which holds the blank entry of a city without areas.
                province = provinceList[options1].name
                city = provinceList[options1].city[options2].name
                region = options3Items[options1][options2][options3]
                // A city without areas gives a blank region, so the text ends in a trailing space,
                // e.g. "A B ".
                view.text = provinceList[options1].name + " " + provinceList[options1].city[options2].name + " " + region
            }
            .setCancelColor(resources.getColor(R.color.color333))
            .setSubmitColor(resources.getColor(R.color.red))
            .setTitleSize(14)
            .setSubCalSize(16)
            .setTitleText("选择所在地区")
            .build<String>()



        // Reads the province JSON through ProvinceUtil.getJson, parses each array element with
        // Gson into a ProvinceEntity, and emits the whole list once; a parse or read failure goes
        // to onError.
        val disposable: Disposable = Observable.create<MutableList<ProvinceEntity>> { emitter ->

            val provinceList = arrayListOf<ProvinceEntity>()
            try {

                val json = ProvinceUtil.getJson(this)
                val jsonArray = JSONArray(json)
                for (i in 0 until jsonArray.length()) {
                    val province = Gson().fromJson(jsonArray.optJSONObject(i).toString(), ProvinceEntity::class.java)
                    provinceList.add(province)
                }
                emitter.onNext(provinceList)
                emitter.onComplete()

            } catch (e: Throwable) {
                emitter.onError(e)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map { provinces ->
                options1Items.clear()
                // Runs on an IO thread; provinceList and options1Items are cleared and refilled
                // together so their indexes match.
                provinceList.clear()
                provinceList.addAll(provinces)
                for (provinceEntity in provinces) {
                    options1Items.add(provinceEntity.name)
                    //城市
                    val cityList = arrayListOf<String>()
                    val province_AreaList = arrayListOf<MutableList<String>>()
                    provinceEntity.city.forEach { cityEntity ->
                        //该城市的所有地区列表
                        val province_AreaList_c = arrayListOf<String>()
                        cityList.add(cityEntity.name)
                        // A null or empty area list becomes a single "" so the third column has
                        // one entry and position 0 yields a blank region. For example, area = null
                        // gives [""].
                        if (cityEntity.area?.isEmpty() != false) {
                            province_AreaList_c.add("")
                        } else {
                            province_AreaList_c.addAll(cityEntity.area)
                        }
                        province_AreaList.add(province_AreaList_c)
                    }
                    // Adding one entry per province keeps index i aligned across all three lists
                    // and provinceList.
                    options2Items.add(cityList)
                    options3Items.add(province_AreaList)
                }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                //设置三级联动
                citySelectPicker.setPicker(options1Items, options2Items, options3Items)
            }
        // Registers the parse subscription with the base activity alongside the network ones.
        addDisposable(disposable)

        this.findViewById<TextView>(R.id.area).setOnClickListener {
            closeSoftKeyInput(this)
            citySelectPicker.show()
        }
        //根据地址获取经纬度
        this.findViewById<TextView>(R.id.address).setOnClickListener {
            closeSoftKeyInput(this)
            // The chosen place comes back through onActivityResult under LOCATION.
            startActivityForResult<LocationActivity>(LOCATION)
        }

        // Any value other than 1, including a loaded value such as 2, switches to 1 on the first
        // tap; 1 switches to 0.
        this.findViewById<TextView>(R.id.default_address).setOnClickListener {
            if (isDefault == 1) {
                isDefault = 0
                this.findViewById<ImageView>(R.id.switchView).backgroundResource = R.mipmap.icon_switch_off
            } else {
                isDefault = 1
                this.findViewById<ImageView>(R.id.switchView).backgroundResource = R.mipmap.icon_switch_on
            }
        }

        // The ID extra defaults to 0, so 0 means a new address. A nonzero ID loads the details,
        // shows the delete row and changes the title.
        if (intent.getLongExtra(Constant.ID,0) != 0L) {
            isEdit = true
            getAddressDetails()
            this.findViewById<ConstraintLayout>(R.id.del_address).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.action_bar_title).text="编辑收货地址"
        }

        // The listener is attached in both modes; this code makes the row visible only in edit
        // mode.
        this.findViewById<ConstraintLayout>(R.id.del_address).setOnClickListener {
            showDeleteAddressDialog()
        }


    }


    /**
     * 检查输入的信息
     */
    private fun check(): Boolean {
        // Checks run in order: name, mobile, area, address, then mobile format. The first failure
        // toasts and returns false. For example, a blank name with a bad mobile number only
        // reports the name.
        if (this.findViewById<EditText>(R.id.name).text.toString().isBlank()) {
            toast("请填写收件人")
            return false
        }
        if (this.findViewById<EditText>(R.id.mobile).text.toString().isBlank()) {
            toast("请填写手机号码")
            return false
        }
        if (this.findViewById<TextView>(R.id.area).text.toString().isBlank()) {
            toast("请选择所在地区")
            return false
        }
        if (this.findViewById<TextView>(R.id.address).text.toString().isBlank()) {
            toast("请填写详细地址")
            return false
        }
        // The format test comes after the blank test, so an empty number gets the fill-in message
        // rather than the format one.
        if (!isMobileNO(this.findViewById<EditText>(R.id.mobile).text.toString())) {
            toast("请填写正确的联系方式")
            return false
        }
        return true
    }

    /**
     * 显示删除地址对话框
     */
    private fun showDeleteAddressDialog() {
        // The dialog text is set in onShow. OK starts deleteAddress() and Cancel only dismisses.
        AnyLayer.with(this)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object :AnyLayer.OnVisibleChangeListener{
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    val titleView: TextView = anyLayer.getView(R.id.title)
                    val textView: TextView = anyLayer.getView(R.id.text)
                    val cancel: TextView = anyLayer.getView(R.id.cancel)
                    val ok: TextView = anyLayer.getView(R.id.ok)
                    cancel.text = "我再想想"
                    ok.text = "删除"
                    titleView.text = "提示"
                    textView.text = "确认删除此地址?"
                }

                @SuppressLint("SetTextI18n")
                override fun onDismiss(anyLayer: AnyLayer) {}
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator {
                    return AnimHelper.createAlphaInAnim(target)
                }

                override fun outAnim(target: View): Animator {
                    return AnimHelper.createAlphaOutAnim(target)
                }
            })
            .onClick(R.id.ok) { layer, _ ->
                //确认，删除地址
                deleteAddress()
                // Dismissal happens right after the request starts and does not wait for its
                // result.
                layer.dismiss()
            }
            .onClick(R.id.cancel) { layer, _ ->
                //我再想想
                layer.dismiss()
            }
            .show()
    }

    @SuppressLint("SetTextI18n")
    private fun getAddressDetails() {
        // Loads with the same ID extra that delete and update use. On failure a toast is shown and
        // the form keeps its current contents.
        val disposable = ApiServiceClient.apiService.getAddressDetails(intent.getLongExtra(Constant.ID, 0))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Keeping the loaded object means edit() sends back every server field, not just
                // the ones on the form.
                requestEntity = it.data
                province = requestEntity.province
                city = requestEntity.city
                region = requestEntity.region
                findViewById<TextView>(R.id.area).text = "$province $city $region"
                isDefault = requestEntity.defaultStatus
                // Only defaultStatus 1 shows the on image, matching the toggle rule.
                findViewById<ImageView>(R.id.switchView).backgroundResource =
                    if (isDefault == 1)
                        R.mipmap.icon_switch_on
                    else R.mipmap.icon_switch_off
                findViewById<TextView>(R.id.address).text = requestEntity.detailAddress
                findViewById<EditText>(R.id.name).setText(requestEntity.name)
                findViewById<EditText>(R.id.mobile).setText(requestEntity.phoneNumber)
                //地址经纬度
                lat = requestEntity.latitude
                lon = requestEntity.longitude
            }, {
                toast("获取地址失败")
            })
        addDisposable(disposable)
    }

    private fun deleteAddress() {
        // The spinner is hidden on both success and error. A non-200 code hides it silently and
        // leaves the activity open.
        loading(this, true)
        val disposable = ApiServiceClient.apiService.deleteAddress(intent.getLongExtra(Constant.ID, 0))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loading(this, false)
                if (it.code == 200) {
                    toast("删除成功")
                    finish()
                }
            }, {
                loading(this, false)
            })
        addDisposable(disposable)
    }

    /**
     * 保存地址
     */
    private fun save() {
        // When check() fails it has already shown a specific toast, and this branch adds a generic
        // one after it; edit() adds none.
        if (check()) {
            loading(this, true, "保存中...")
            // province, city and region come from the last location or region pick, lat and lon
            // from the last location pick, or all of them from the loaded details. In a new address
            // with no location pick, lat and lon are still empty strings.
            requestEntity.province = province
            requestEntity.city = city
            requestEntity.region = region
            requestEntity.defaultStatus = isDefault
            requestEntity.detailAddress = this.findViewById<TextView>(R.id.address).text.toString()
            requestEntity.name = this.findViewById<EditText>(R.id.name).text.toString()
            requestEntity.phoneNumber = this.findViewById<EditText>(R.id.mobile).text.toString()
            requestEntity.latitude = lat
            requestEntity.longitude = lon
            // Posts the serialized requestEntity. On code 200 it publishes the returned data as an
            // ADDRESS_SELECTED event before finishing.
            val disposable = ApiServiceClient.apiService.addAddress(requestEntity.toRequestBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(this, false)
                    if (it.code == 200) {
                        toast("保存成功")
                        postEvent(EventMessage.EventState.ADDRESS_SELECTED,it.data)
                        finish()
                    }
                }, {
                    loading(this, false)
                    // Network errors are only logged; the form stays as filled so the user can
                    // retry.
                    loge(it.localizedMessage)
                })

            addDisposable(disposable)
        } else toast("请填写完整信息")
    }

    private fun edit() {
        // Mirrors save() field for field but calls updateAddress with the ID extra and publishes
        // no event.
        if (check()) {
            loading(this, true, "保存中...")
            requestEntity.province = province
            requestEntity.city = city
            requestEntity.region = region
            requestEntity.defaultStatus = isDefault
            requestEntity.detailAddress = this.findViewById<TextView>(R.id.address).text.toString()
            requestEntity.name = this.findViewById<EditText>(R.id.name).text.toString()
            requestEntity.phoneNumber = this.findViewById<EditText>(R.id.mobile).text.toString()
            requestEntity.latitude = lat
            requestEntity.longitude = lon
            val disposable = ApiServiceClient.apiService.updateAddress(
                intent.getLongExtra(Constant.ID, 0),
                requestEntity.toRequestBody()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(this, false)
                    if (it.code == 200) {
                        toast("保存成功")
                        finish()
                    }
                }, {
                    loading(this, false)
                    loge(it.localizedMessage)
                })

            addDisposable(disposable)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty result leaves every field unchanged.
        if (data != null && requestCode == LOCATION && resultCode == Activity.RESULT_OK) {
            // The result must carry province, city, region, lat and lon extras; with !! a missing
            // one throws.
            province = data.getStringExtra("province")!!
            city = data.getStringExtra("city")!!
            region = data.getStringExtra("region")!!
            this.findViewById<TextView>(R.id.area).text = "$province $city $region"
            // The address extra is not asserted, so a missing one just clears the text.
            this.findViewById<TextView>(R.id.address).text = data.getStringExtra("address")
            // Picking a location replaces both the region and the coordinates. A later picker
            // confirm changes only the region and keeps these coordinates.
            lat = data.getStringExtra("lat")!!
            lon = data.getStringExtra("lon")!!
        }
    }

}
