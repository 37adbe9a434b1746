/*
 * Shows a help subject's web page in a WebView, falling back to a cached copy from HelpViewModel
 * when the main page fails to load, or to an inline error panel with a retry button when no cached
 * copy exists. newInstance puts the subject into the arguments and onCreate reads it back, so the
 * fragment must be built through newInstance. loadUrl attaches the shared WebViewClient and starts
 * the load. The client's callbacks then switch between spinner, WebView and error panel through
 * setIsLoading. Back presses move through WebView history before the fragment is popped.
 */
package com.solmenix.cxr.help.subject

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.solmenix.cxr.R
import com.solmenix.cxr.help.HelpViewModel
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.network.model.HelpSubject
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.NewInstanceFragmentException

import org.koin.androidx.viewmodel.ext.android.viewModel

class HelpSubjectFragment : Fragment(),
    InitialActivity.ActivityBackButtonBehaviourListener {
    companion object {
        private const val ArgHelpSubject = "helpSubject"
        const val Tag = "HelpSubjectFragment"

        /**
         * The subject is stored as a Serializable under ArgHelpSubject, which is the only key
         * onCreate reads.
         */
        fun newInstance(helpSubject: HelpSubject): HelpSubjectFragment {
            return HelpSubjectFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ArgHelpSubject, helpSubject)
                }
            }
        }
    }

    /**
     * Set only in onCreate, so any use before onCreate would throw.
     */
    private lateinit var subject: HelpSubject
    /**
     * Reset to false on every loadUrl and set to true only when onReceivedError loads a cached
     * page.
     */
    private var isUsingCache = false
    private val networkErrorDialogValues = SolmenixDialog.DialogValues(
        R.string.unable_to_connect,
        R.string.unable_to_connect_message
    )
    private val helpViewModel: HelpViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws when the arguments are absent, and also when the value is missing or not a
        // HelpSubject, because in both cases run yields null.
        arguments?.run {
            (getSerializable(ArgHelpSubject) as? HelpSubject)?.let { subject = it }
        } ?: throw NewInstanceFragmentException()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_help_subject, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load starts as soon as the view exists; retry repeats the same steps, so it
        // also resets isUsingCache and shows the spinner.
        loadUrl()
        requireView().findViewById<Button>(R.id.connectionErrorTryAgainButton).setOnClickListener {
            loadUrl()
        }
    }

    private fun loadUrl() {
        isUsingCache = false
        // The client is attached before loading so that this load's callbacks reach this fragment.
        // If subject.url is null nothing loads, but the spinner is still shown below.
        requireView().findViewById<WebView>(R.id.helpSubjectWebView)?.webViewClient = this.webViewClient
        subject.url?.let {
            requireView().findViewById<WebView>(R.id.helpSubjectWebView)?.loadUrl(it)
        }

        setIsLoading(true)
    }

    /**
     * Yields null when the fragment has no context or when loadCachedPage returns null;
     * onReceivedError treats null as "show the error panel".
     */
    private fun getCachedData(): String? {

        return context?.let {
            helpViewModel.loadCachedPage(subject, it)
        }
    }

    /**
     * Hides the WebView behind the error panel; setIsLoading(false) later reads the panel's
     * visibility so that the panel stays up.
     */
    private fun showError() {

        requireView().findViewById<TextView>(R.id.connectionErrorTitleTextView)?.text =
            getString(networkErrorDialogValues.title)
        requireView().findViewById<TextView>(R.id.connectionErrorMessageTextView)?.text =
            getString(networkErrorDialogValues.message)
        requireView().findViewById<Button>(R.id.connectionErrorTryAgainButton)?.text = getString(R.string.try_again)
        requireView().findViewById<ConstraintLayout>(R.id.connectionError)?.visibility = View.VISIBLE
        requireView().findViewById<WebView>(R.id.helpSubjectWebView)?.visibility = View.GONE
    }

    /**
     * Exactly one of the three views ends up visible. When loading, only the spinner shows, which
     * also clears a previous error. When not loading, the error panel stays if it was visible,
     * otherwise the WebView shows. For example, showError followed by onPageFinished leaves the
     * panel shown and the WebView gone.
     */
    private fun setIsLoading(isLoading: Boolean) {

        val showingNetworkError = !isLoading &&
            requireView().findViewById<ConstraintLayout>(R.id.connectionError).visibility == View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.helpSubjectloadingSpinner)?.visibility = visibility(isLoading)
        requireView().findViewById<WebView>(R.id.helpSubjectWebView)?.visibility =
            visibility(!isLoading && !showingNetworkError)
        requireView().findViewById<ConstraintLayout>(R.id.connectionError)?.visibility =
            visibility(!isLoading && showingNetworkError)
    }

    private fun visibility(isVisible: Boolean) = if (isVisible) View.VISIBLE else View.GONE

    /**
     * If the fragment has no activity, nothing is started.
     */
    private fun openUrlInBrowser(url: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        this@HelpSubjectFragment.activity?.startActivity(intent)
    }

    /**
     * Kept in a property so that every loadUrl reuses the same client instance.
     */
    private val webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A URL containing the substring anywhere is sent to an external app via ACTION_VIEW,
            // and returning true stops the WebView from loading it. Other URLs, and a null URL
            // (treated as empty), return false and load in the WebView.
            val isOpeningInBrowser = url.orEmpty().contains("openin=browser")
            if (isOpeningInBrowser) {
                openUrlInBrowser(url)
            }

            return isOpeningInBrowser
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Every page start, including the cached-data load, switches the spinner on.
            this@HelpSubjectFragment.setIsLoading(true)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            this@HelpSubjectFragment.setIsLoading(false)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // Only main-frame failures are handled; a failed image or script leaves the page as it
            // is.
            if (request?.isForMainFrame != true) {
                return
            }

            // With no cached page the error panel is shown; otherwise the cached HTML is loaded
            // into the same WebView.
            val cachedData = getCachedData()
            if (cachedData == null) {
                this@HelpSubjectFragment.showError()
            } else {
                this@HelpSubjectFragment.isUsingCache = true
                requireView().findViewById<WebView>(R.id.helpSubjectWebView)?.settings?.allowFileAccess = true
                requireView().findViewById<WebView>(R.id.helpSubjectWebView)?.loadData(cachedData, null, null)
            }
        }
    }

    /**
     * Always returns true, consuming the back press: WebView history is used first, then the
     * fragment back stack is popped immediately.
     */
    override fun onBackPressed(): Boolean {
        val webView = requireView().findViewById<WebView>(R.id.helpSubjectWebView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
        return true
    }
}
