package com.sollavo.v2.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** A plain web screen: it shows the page of the address it is given, under the given title. */
class WebActivity : PlayerBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        // A plain WebViewClient makes links open inside this view rather than being handed to
        // another app.
        web.webViewClient = WebViewClient()
        setContentView(web)
        // Without a title the address is shown as the title; with neither, the title is null.
        title = intent.getStringExtra(TITLE) ?: intent.getStringExtra(URL)
        // Without an address the page stays blank.
        intent.getStringExtra(URL)?.let { web.loadUrl(it) }
    }

    companion object {
        const val URL = "com.sollavo.activities.web.URL"
        const val TITLE = "com.sollavo.activities.web.TITLE"

        /** The flags are the callers' screen options, which this plain screen does not take. */
        @JvmStatic
        fun getWebActivityIntent(context: Context, url: String?, title: String?, flag1: Boolean, flag2: Boolean, flag3: Boolean): Intent =
            Intent(context, WebActivity::class.java).putExtra(URL, url).putExtra(TITLE, title)
    }
}
