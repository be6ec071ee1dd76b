/*
 * Shows the page from the "url" extra in the layout's WebView. A plain WebViewClient keeps
 * followed links inside this view rather than handing them to a browser.
 */
package com.valtabex.android.farmersmarket.ui.homepage

import android.os.Bundle
import android.webkit.WebViewClient
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.farmersmarket.R
import kotlinx.android.synthetic.main.activity_web.*

/**
 * 网页: extra "url", 标题为 extra "name"
 */
class WebActivity : GreenActionBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val name = intent.getStringExtra("name")
        if (!name.isNullOrBlank()) setActionBarTitle(name)
        webView.webViewClient = WebViewClient()
        // A missing url loads an empty string rather than failing.
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
