package com.solmenix.cxr.browser

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.solmenix.cxr.common.WebViewFragment

/**
 * Opens the URL given in the "url" extra (from an in-app message) in a web view of its own.
 */
class BrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url")
        if (url == null) {
            finish()
            return
        }
        val containerId = View.generateViewId()
        setContentView(android.widget.FrameLayout(this).apply { id = containerId })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(containerId, WebViewFragment.newInstance(url))
                .commit()
        }
    }
}
