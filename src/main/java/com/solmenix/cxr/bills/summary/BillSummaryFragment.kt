/*
 * Shows one bill's summary (amount, issue date, supply address, number and billing period) and
 * lets the user either pay or open the bill's PDF. The bill comes in one of two ways: as a
 * serialized Bill written straight into the view model's billData, or as a display number that the
 * view model loads. onViewCreated wires the app bar, the buttons and the LiveData observers, and
 * the observers then redraw the loading, direct debit and summary views from view model state.
 * What the buttons do depends on shouldShowMakePaymentButton. A downloaded PDF is handed to an
 * outside viewer through a FileProvider URI.
 */
package com.solmenix.cxr.bills.summary

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixSecondaryButton
import com.solmenix.cxr.utils.NewInstanceFragmentException
import com.solmenix.cxr.utils.showSolmenixDialog
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File

class BillSummaryFragment : Fragment(), SolmenixAppBarLayout.Listener {

    companion object {
        const val Tag = "BillSummaryFragment"

        /**
         * Each newInstance sets exactly one of these keys, and onCreate checks the display number
         * key first.
         */
        private const val ArgBill = "billData"
        private const val ArgDisplayNumber = "displayNumber"

        /**
         * The bill travels in the arguments, so onCreate can show it without a network load.
         */
        fun newInstance(bill: Bill): BillSummaryFragment {
            val bundle = bundleOf(ArgBill to bill)
            val fragment = BillSummaryFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Only the number is stored here, so onCreate asks the view model to fetch the bill.
         */
        fun newInstance(displayNumber: String): BillSummaryFragment {
            val bundle = bundleOf(ArgDisplayNumber to displayNumber)
            val fragment = BillSummaryFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private val billSummaryViewModel: BillSummaryViewModel by viewModel()

    val coordinator: MainCoordinator by inject()
    private val analytics: AppAnalytics by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is tracked on every onCreate, including when the fragment is recreated.
        analytics.trackScreen(Screen.BILL_SUMMARY, activity)

        // apply returns the String itself, so the run branch runs only when no display number was
        // given. In that case a Bill argument is required, and its absence throws
        // NewInstanceFragmentException.
        arguments?.getString(ArgDisplayNumber)?.apply {
            billSummaryViewModel.loadBill(this)
        } ?: run {
            val bill = arguments?.getSerializable(ArgBill) as? Bill
                ?: throw NewInstanceFragmentException()

            // This value is set before any observer exists. The billData observer added in
            // onViewCreated still receives it once the view lifecycle becomes active.
            billSummaryViewModel.billData.value = bill
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bill_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The payment and PDF buttons are labelled before the observers attach. The spinner shows
        // only while no bill is held yet, which is the case on the display-number route.
        updateDirectDebit()
        showLoading(billSummaryViewModel.billData.value == null)

        requireView().findViewById<SolmenixAppBarLayout>(R.id.appBar).listener = this
        // This clears the spinner on whichever button currently carries the PDF action.
        isDownloadingBill(false)
        setViewListeners()
        observeViewModel()
    }

    override fun onToolbarSubtitleButtonClicked() {
        activity?.let {
            // Help content supplied by the view model is preferred, and the generic help screen is
            // the fallback when it returns null.
            billSummaryViewModel.getHelpContent(it)?.also { helpContent ->
                coordinator.showHelpContent(it, helpContent)
            } ?: run {
                coordinator.showHelp(it)
            }
        }
    }

    override fun onToolbarPrimaryButtonClicked() {
        // not used
    }

    private fun updateBillSummary() {
        // No field is written until the view model reports the bill as ready. Both the billData
        // and loadedAccount observers call this, so the fields fill in on whichever update makes
        // it ready.
        if (billSummaryViewModel.isBillReadyToView()) {
            billSummaryViewModel.billData.value?.also { bill ->
                updateDirectDebit()

                requireView().findViewById<TextView>(R.id.billAmountTextView).apply {
                    text = billSummaryViewModel.formatBillAmount(bill.grossAmount, context)
                }

                requireView().findViewById<TextView>(R.id.dateIssuedTextView).apply {
                    text = billSummaryViewModel.getIssueDateString(bill)
                }

                requireView().findViewById<TextView>(R.id.supplyAddressTextView).apply {
                    text = billSummaryViewModel.getAddress()
                }

                requireView().findViewById<TextView>(R.id.billNumberTextView).apply {
                    text = bill.displayNumber
                }

                setBillPeriod(bill)
            }
        }
    }

    private fun observeViewModel() {
        // The emitted bill is ignored, and readiness is read back from the view model.
        billSummaryViewModel.billData.observe(viewLifecycleOwner) { bill ->
            showLoading(!billSummaryViewModel.isBillReadyToView())
            updateBillSummary()
        }

        billSummaryViewModel.loadedAccount.observe(viewLifecycleOwner) { isLoaded ->
            showLoading(!billSummaryViewModel.isBillReadyToView())
            updateDirectDebit()
            updateBillSummary()
        }

        // The download spinner is cleared before the file is handed to a viewer.
        billSummaryViewModel.downloadedBill.observe(viewLifecycleOwner) { file ->
            isDownloadingBill(false)
            sharePdf(file)
        }

        // showLoading(false) runs before showFailureState(true), because showLoading(false) makes
        // the content visible again. Swapping the order would leave the content showing over a
        // load failure. Download failures keep the content and show only the dialog.
        billSummaryViewModel.errorData.observe(viewLifecycleOwner) { errorType ->
            showLoading(false)
            isDownloadingBill(false)

            // A null error value is ignored.
            errorType?.also {
                if (it == BillSummaryViewModel.BillSummaryErrorType.BILL_NOT_FOUND
                    || it == BillSummaryViewModel.BillSummaryErrorType.LOAD_BILL_FAILED
                ) {
                    showFailureState(true)
                }

                // The when is used as an expression, so it has to cover every error type. A new
                // type needs a message chosen here.
                val errorMessage = getString(
                    when (it) {
                        BillSummaryViewModel.BillSummaryErrorType.DOWNLOAD_BILL_FAILED,
                        BillSummaryViewModel.BillSummaryErrorType.BILL_PDF_NOT_FOUND -> {
                            R.string.download_bill_error
                        }
                        BillSummaryViewModel.BillSummaryErrorType.LOAD_BILL_FAILED,
                        BillSummaryViewModel.BillSummaryErrorType.BILL_NOT_FOUND -> {
                            R.string.load_bill_error
                        }
                    }
                )

                showError(errorMessage)
            }
        }
    }

    private fun setBillPeriod(bill: Bill) {
        // A null result from getValidBillPeriod hides the period row. Otherwise the returned pair
        // is destructured into its start and end, formatted, and shown.
        billSummaryViewModel.getValidBillPeriod(bill.periodFrom, bill.periodTo)?.also { (billFrom, billTo) ->
            requireView().findViewById<TextView>(R.id.billPeriodTextView)
                .apply { text = billSummaryViewModel.getBilledPeriodString(billFrom, billTo) }

            requireView().findViewById<TextView>(R.id.billPeriodTextView)
                .apply { visibility = View.VISIBLE }
        } ?: run {
            requireView().findViewById<TextView>(R.id.billPeriodTextView)
                .apply { visibility = View.GONE }
        }
    }

    private fun showFailureState(show: Boolean) {
        // The content layout and the failure text are shown in turn, never both together.
        requireView().findViewById<LinearLayoutCompat>(R.id.billContentLayout).apply {
            visibility = if (show) View.GONE else View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.failureStateText).apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun showLoading(isLoading: Boolean) {
        requireView().findViewById<LinearLayoutCompat>(R.id.billContentLayout).apply {
            visibility = if (isLoading) View.GONE else View.VISIBLE
        }

        requireView().findViewById<LottieAnimationView>(R.id.loadingSpinner).apply {
            visibility = if (isLoading) View.VISIBLE else View.GONE

            // The animation is paused whenever the spinner is hidden, so it does not keep running
            // out of sight.
            if (isLoading) playAnimation()
            else pauseAnimation()
        }
    }

    private fun showError(message: String) {
        showSolmenixDialog(
            title = getString(R.string.error),
            message = message,
            primaryCTA = getString(R.string.ok)
        )
    }

    private fun setViewListeners() {
        // The dialog inserts whatever text the issue date view shows at click time, so the wording
        // follows the last updateBillSummary.
        requireView().findViewById<TextView>(R.id.directDebitTextView).setOnClickListener {
            showSolmenixDialog(
                title = getString(R.string.direct_debit),
                message = String.format(
                    getString(R.string.direct_debit_dialog_message),
                    requireView().findViewById<TextView>(R.id.dateIssuedTextView).text
                ),
                primaryCTA = getString(R.string.ok)
            )
        }

        requireView().findViewById<SolmenixButton>(R.id.primaryButton).setOnClickListener {
            // The action is chosen on each click, not when the listener is attached, so it follows
            // the current view model state.
            if (billSummaryViewModel.shouldShowMakePaymentButton()) {
                activity?.also {
                    analytics.trackEvent(AnalyticsEvent.BillSummary.SelectMakeAPayment())
                    coordinator.startPayments(it)
                }
            } else {
                downloadPdf()
            }
        }

        requireView().findViewById<SolmenixSecondaryButton>(R.id.secondaryButton)
            .setOnClickListener {
                downloadPdf()
            }
    }

    private fun isDownloadingBill(isDownloading: Boolean) {
        // The spinner goes on the same button that setViewListeners binds to downloadPdf. That is
        // the secondary button when payment is offered and the primary one otherwise.
        if (billSummaryViewModel.shouldShowMakePaymentButton()) {
            if (isDownloading) {
                requireView().findViewById<SolmenixSecondaryButton>(R.id.secondaryButton)
                    .showLoading()
            } else {
                requireView().findViewById<SolmenixSecondaryButton>(R.id.secondaryButton)
                    .hideLoading()
            }
        } else {
            if (isDownloading) {
                requireView().findViewById<SolmenixButton>(R.id.primaryButton).showLoading()
            } else {
                requireView().findViewById<SolmenixButton>(R.id.primaryButton).hideLoading()
            }
        }
    }

    /**
     * The secondary button is visible only when the primary one is relabelled to make a payment.
     * Otherwise the primary button alone offers the PDF.
     */
    private fun updateDirectDebit() {
        requireView().findViewById<TextView>(R.id.directDebitTextView).apply {
            visibility = if (billSummaryViewModel.isDirectDebit()) View.VISIBLE else View.GONE
        }

        if (billSummaryViewModel.shouldShowMakePaymentButton()) {
            requireView().findViewById<SolmenixSecondaryButton>(R.id.secondaryButton).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<SolmenixButton>(R.id.primaryButton).apply {
                setText(getString(R.string.make_a_payment))
            }
            requireView().findViewById<SolmenixSecondaryButton>(R.id.secondaryButton).setText(
                getString(R.string.view_bill_pdf)
            )
        } else {
            requireView().findViewById<SolmenixSecondaryButton>(R.id.secondaryButton).apply {
                visibility = View.GONE
            }
            requireView().findViewById<SolmenixButton>(R.id.primaryButton).apply {
                setText(getString(R.string.view_bill_pdf))
            }
        }
    }

    /**
     * The button is marked busy before the request starts. Either downloadedBill or errorData
     * later clears the spinner.
     */
    private fun downloadPdf() {
        analytics.trackEvent(AnalyticsEvent.BillSummary.SelectViewBillPDF())

        isDownloadingBill(true)
        billSummaryViewModel.downloadPdf()
    }

    private fun sharePdf(pdfFile: File) {
        // Nothing happens if the fragment is no longer attached to a context.
        context?.let { context ->
            val pdfIntent = Intent(Intent.ACTION_VIEW).apply {
                // The viewer gets read access only to this content URI. The authority passed to
                // getUriForFile must match a FileProvider declared for the app, or the call
                // throws.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                setDataAndType(
                    FileProvider.getUriForFile(
                        context,
                        "com.solmenix.onlineaccount",
                        pdfFile
                    ),
                    "application/pdf"
                )
            }
            // A null result means no installed app handles PDFs, so a toast is shown instead of
            // starting an activity.
            if (pdfIntent.resolveActivity(requireActivity().packageManager) != null) {
                context.startActivity(pdfIntent)
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.no_pdf_reader_available),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
}
