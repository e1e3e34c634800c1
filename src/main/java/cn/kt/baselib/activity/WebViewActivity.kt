/*
 * Loads the "url" extra in a WebView with JavaScript and DOM storage enabled, and shows the
 * "title" extra in the title bar; a missing extra becomes an empty string. Back steps through page
 * history before leaving the activity. The WebView is destroyed before the activity's own
 * teardown.
 */
package cn.kt.baselib.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lantenex.jxyc.R

/**
 * 网页：extra "url" 地址，"title" 标题
 */
class WebViewActivity : TitleActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity_web)
        title = intent.getStringExtra("title") ?: ""
        webView = findViewById(R.id.base_web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
