/*
 * Shows a single web page in an activity of its own, holding a WebViewFragment in a plain frame
 * whose id survives recreation.
 */
package com.solmenix.cxr.browser

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.solmenix.cxr.common.WebViewFragment

/**
 * Opens the URL given in the "url" extra (from an in-app message) in a web view of its own.
 */
class BrowserActivity : AppCompatActivity() {

    private var containerId = View.NO_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URL there is nothing to show, so the activity closes at once.
        val url = intent.getStringExtra("url")
        if (url == null) {
            finish()
            return
        }
        // The id is generated once and restored after recreation, so the fragment that the system
        // restores finds its container again.
        containerId = savedInstanceState?.getInt("containerId") ?: View.generateViewId()
        setContentView(android.widget.FrameLayout(this).apply { id = containerId })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(containerId, WebViewFragment.newInstance(url))
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("containerId", containerId)
    }
}
