/*
 * Collects free-text feedback and sends it to the server. Tapping the right-hand toolbar text
 * calls submit. Submit shows a spinner, posts the text as an AmsFeedback body on an IO thread and
 * handles the reply on the main thread. A reply with code 200 closes the screen, and any other
 * reply shows the server's message and leaves the screen open.
 */
package com.valtabex.android.farmersmarket.ui.my.setting

import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.loading
import com.valtabex.android.common.toRequestBody
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.bramevan.mall.model.AmsFeedback
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_feed_back.*
import org.jetbrains.anko.toast

class FeedBackActivity: BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setStatusBar(toolbar)
        back_layout.setOnClickListener {
            onBackPressed()
        }
        right_text_.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        // isBlank rejects empty text and text made only of spaces or line breaks, so no request is
        // sent for it.
        if (edit.text.toString().isBlank()) {
            toast("请填写需要反馈的内容")
            return
        }
        //提交反馈
        loading(true)
        val opinion = AmsFeedback()
        opinion.content = edit.text.toString()
        val disposable = ApiServiceClient.apiService.feedback(opinion.toRequestBody())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loading(false)
                // Only code 200 counts as success, so for any other code the text stays in place
                // and can be sent again.
                if (it.code == 200) {
                    toast("提交成功")
                    finish()
                } else {
                    toast(it.message)
                }
            }, {
                // A request error hides the spinner and says so, and the input stays on screen.
                loading(false)
                toast("提交失败")
            })
        // The subscription goes to addDisposable from the base class instead of being dropped.
        addDisposable(disposable)
    }
}
