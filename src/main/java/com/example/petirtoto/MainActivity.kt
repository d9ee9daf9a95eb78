/*
 * Loads the URL from the starting intent's mainUrl extra into the layout's WebView; without that
 * extra, nothing is loaded.
 */
package com.example.petirtoto

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val webView: WebView = findViewById(R.id.webView)
        intent.getStringExtra("mainUrl")?.let { webView.loadUrl(it) }
    }
}
