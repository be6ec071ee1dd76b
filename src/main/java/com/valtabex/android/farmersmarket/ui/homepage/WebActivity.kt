package com.valtabex.android.farmersmarket.ui.homepage

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.farmersmarket.R
import kotlinx.android.synthetic.main.activity_web.*

/**
 * 网页: extra "url", 标题为 extra "name" (没有时用网页标题)
 */
class WebActivity : GreenActionBarActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val name = intent.getStringExtra("name")
        if (!name.isNullOrBlank()) setActionBarTitle(name)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                if (name.isNullOrBlank() && title != null) setActionBarTitle(title)
            }
        }
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
