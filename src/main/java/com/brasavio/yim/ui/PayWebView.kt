/*
 * Shows a payment page in a WebView created in code and loaded from the pay_url extra. Its
 * WebViewClient keeps http and https navigation in the WebView and hands every other scheme to
 * openOutside. Back steps through the WebView history before finishing, and the WebView is
 * destroyed before the activity's own teardown.
 */
package com.brasavio.yim.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.fennoza.library.net.utils.LogUtils

/**
 * 支付页：在 WebView 中打开 intent 的 pay_url，支付应用的链接（非 http/https）交给系统打开
 */
class PayWebView : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Both overloads route to openOutside, so older platforms that call the string
                // version decide the same way.
                return openOutside(request.url)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return openOutside(Uri.parse(url))
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        // A missing extra becomes an empty string, so loadUrl is still called and nothing throws
        // here.
        webView.loadUrl(intent.getStringExtra("pay_url").orEmpty())
    }

    private fun openOutside(uri: Uri): Boolean {
        val scheme = uri.scheme
        if (scheme == "http" || scheme == "https") return false
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            LogUtils.e("PayWebView 无法打开: $uri")
        }
        // Returning true even after ActivityNotFoundException keeps the WebView from loading the
        // non-web link itself; the failure only reaches the log.
        return true
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
