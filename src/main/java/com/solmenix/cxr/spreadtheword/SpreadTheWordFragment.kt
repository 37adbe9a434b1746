/*
 * Shows a referral offer screen driven by three LiveData streams from SpreadTheWordViewModel:
 * offerData fills the content, error reports failures and isLoading drives the spinner. Each call
 * to load(), from first view creation, the retry button or reloadRequested, feeds those streams,
 * and the observers switch between spinner, content and the connection error view. The offer
 * content stays hidden until data arrives and is hidden again on a network error. Opening the
 * terms and sharing the referral link both go through MainCoordinator.
 */
package com.solmenix.cxr.spreadtheword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.hideConnectionError
import com.solmenix.cxr.utils.showConnectionError
import com.solmenix.cxr.utils.showSolmenixDialog
import kotlinx.android.synthetic.main.fragment_spread_the_word.*
import kotlinx.android.synthetic.main.fragment_spread_the_word.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SpreadTheWordFragment : Fragment(), ReloadableFragment, SolmenixAppBarLayout.Listener {

    val coordinator: MainCoordinator by inject()

    private val loadingErrorDialogValues = SolmenixDialog.DialogValues(
        R.string.error,
        R.string.spread_the_word_loading_error
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_spread_the_word, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden first so only the spinner or the error view shows until offer data has been
        // bound.
        requireView().spreadTheWordContent.visibility = View.GONE
        observeViewModel()

        //If on load there is an error on the internet
        connectionErrorTryAgainButton.setOnClickListener {
            spreadTheWordViewModel.load()
        }
        spreadTheWordViewModel.load()
    }

    override fun reloadRequested() {
        spreadTheWordViewModel.load()
    }

    private fun observeViewModel() {
        // Each emission rebinds every view and replaces both click listeners, so taps always use
        // the latest offer data.
        spreadTheWordViewModel.offerData.observe(viewLifecycleOwner, { data ->
            val imageRequestBuilder = Glide.with(this).load(data.affiliateImage).fitCenter()
            imageRequestBuilder.into(requireView().affiliateImage)

            //Text that gets loaded via Kotlin
            requireView().spreadTheWordCodeInfo.text = data.offerText
            requireView().spreadTheWordLink.text = data.referralURL

            requireView().spreadTheWordContent.visibility = View.VISIBLE
            hideConnectionError()

            requireView().termsAndConditions.setOnClickListener {
                // activity?.let skips the action when the fragment is no longer attached.
                activity?.let {
                    coordinator.openURL(it, data.termsAndConditionsURL)
                }
            }
            requireView().shareLinkLayout.setOnClickListener {
                activity?.let {
                    // The shared text is referralURL followed directly by the utm query in
                    // URL_ADTL, while the on-screen link shows referralURL alone.
                    coordinator.shareURL(it, data.referralURL + URL_ADTL)
                }
            }
        })
        // Network errors swap the content for the retry view and stop the spinner. Other errors
        // only show a dialog and leave the spinner to showLoading.
        spreadTheWordViewModel.error.observe(viewLifecycleOwner, { error ->
            if (error is NetworkError) {
                showConnectionError()
                requireView().spreadTheWordLoadingSpinner.visibility =
                    View.GONE
                requireView().spreadTheWordLoadingSpinner.pauseAnimation()
                requireView().spreadTheWordContent.visibility = View.GONE
            } else {
                showSolmenixDialog(loadingErrorDialogValues)
            }
        })
        spreadTheWordViewModel.isLoading.observe(viewLifecycleOwner, { isLoading ->
            showLoading(isLoading)
        })

    }

    private fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            // Hiding the connection error here means a retry tap swaps the error view for the
            // spinner as soon as loading starts.
            hideConnectionError()
            requireView().spreadTheWordLoadingSpinner.visibility =
                View.VISIBLE
            requireView().spreadTheWordLoadingSpinner.playAnimation()
        } else {
            requireView().spreadTheWordLoadingSpinner.visibility =
                View.GONE
            requireView().spreadTheWordLoadingSpinner.pauseAnimation()
        }
    }

    /**
     * Resolved lazily through Koin, so it is first created when onViewCreated calls
     * observeViewModel.
     */
    private val spreadTheWordViewModel: SpreadTheWordViewModel by viewModel()

    companion object {

        private const val URL_ADTL =
            "?utm_source=eco_app&utm_medium=raf&utm_campaign=credit_raf"

        // Exposes the private TAG through a read-only getter.
        val tag
            get() = TAG

        private var TAG: String = "SpreadTheWordFragment"

        // Takes no arguments, so there is no Bundle state to restore.
        fun newInstance() = SpreadTheWordFragment()
    }
}
