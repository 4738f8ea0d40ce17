/*
 * Loads the intent's "url" into an in-app WebView under the "title" extra, with a back control
 * that finishes the screen.
 */
package com.nordetro.client.view.main

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import kotlinx.android.synthetic.main.activity_webview.*

/**
 * Shows a web page: extras "title" (the title bar), "type" (what the page is, e.g. privacy or
 * file) and "url".
 */
class WebviewActivity : BaseActivity() {

    override fun initData() {
        tvTitle.text = intent.getStringExtra("title")
        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        awWebView.webViewClient = WebViewClient()
        awWebView.loadUrl(intent.getStringExtra("url"))
    }

    override fun initListener() {
        rlTitleBack.setOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setStatusBarWhite()
        initData()
        initListener()
    }
}
