/*
 * Hosts a WebView, with JavaScript on, that loads the URL passed in through newInstance.
 */
package com.solmenix.cxr.common

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.solmenix.cxr.utils.NewInstanceFragmentException

/**
 * Shows one web page, given by its URL, inside the app.
 */
class WebViewFragment : Fragment() {

    companion object {
        private const val ArgUrl = "url"

        /**
         * Only a fragment built here carries its URL; one made any other way has no argument to
         * load.
         */
        fun newInstance(url: String): WebViewFragment = WebViewFragment().apply {
            arguments = bundleOf(ArgUrl to url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).apply {
            settings.javaScriptEnabled = true
            // Setting a plain WebViewClient makes link taps load inside this view instead of going
            // to an outside browser.
            webViewClient = WebViewClient()
            loadUrl(arguments?.getString(ArgUrl) ?: throw NewInstanceFragmentException())
        }
}
