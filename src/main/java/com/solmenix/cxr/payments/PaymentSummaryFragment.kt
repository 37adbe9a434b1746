/*
 * Shows the details of one payment or refund, passed in as a serialized payload, on a single
 * summary screen. newInstance stores the payload in the fragment arguments, onCreate reads it
 * back, and onViewCreated fills the views from it before attaching the view-model observer and the
 * app bar listener. The refund status and the payment type decide which status label, address
 * rows, method views and titles are shown. When no payload is present, an error dialog appears
 * instead of the filled views.
 */
package com.solmenix.cxr.payments

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.business.model.PaymentCard
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload.PaymentMethod
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload.PaymentStatus
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixDateFormatter
import com.solmenix.cxr.utils.boldenSubstring
import com.solmenix.cxr.utils.setVisibility
import com.solmenix.cxr.utils.showSolmenixDialog
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class PaymentSummaryFragment : Fragment(), SolmenixAppBarLayout.Listener {
    companion object {
        /**
         * Bundle key shared by newInstance, which writes the payload, and onCreate, which reads it
         * back.
         */
        private const val ArgProducts = "paymentSummaryData"

        /**
         * Builds the fragment with the payload in its arguments, so the framework can recreate it
         * with the same data.
         */
        fun newInstance(payment: PaymentActivityPayload): PaymentSummaryFragment {
            return PaymentSummaryFragment().also {
                it.arguments = Bundle().apply {
                    putSerializable(ArgProducts, payment)
                }
            }
        }

        /**
         * Name under which callers can register or look up this fragment.
         */
        val Tag = "PaymentSummaryFragment"
    }

    /**
     * Set once in onCreate and read by every view-filling method; when it is null, setViews shows
     * the error dialog instead.
     */
    private var paymentPayload: PaymentActivityPayload? = null

    private val coordinator by inject<MainCoordinator>()
    private val viewModel by viewModel<PaymentSummaryViewModel>()
    private val analytics by inject<AppAnalytics>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the payload before onViewCreated runs, because setViews depends on it.
        paymentPayload = arguments?.getSerializable(ArgProducts) as PaymentActivityPayload
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_summary, container, false)
    }

    /**
     * setViews must run before setObservers, so the observer can overwrite the address text that
     * setViews left empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViews()
        setObservers()
        requireView().findViewById<SolmenixAppBarLayout>(R.id.appBar).listener = this
    }

    /**
     * Any refundStatus other than the exact string "none" is tracked as a refund screen, including
     * null, which matches how setStatusLabel and setDataViews decide.
     */
    override fun onResume() {
        super.onResume()
        analytics.trackScreen(
            if (paymentPayload?.refundStatus != "none") Screen.REFUND_SUMMARY else Screen.PAYMENT_SUMMARY,
            activity
        )
    }

    /**
     * The supply address from the view model is used only when the payload has no billing address.
     * Each emission of loadedAccount rewrites it, and its collection stops with the view's
     * lifecycle.
     */
    private fun setObservers() {
        viewModel.loadedAccount.observe(viewLifecycleOwner, Observer {
            val addressTextView = requireView().findViewById<TextView>(R.id.paymentForAddressTextView)
            if (paymentPayload?.billingAddress == null) {
                addressTextView.text = viewModel.supplyAddress
            }
        })
    }

    /**
     * Non-card methods and direct debit replace the card row with the wallet row. setDataViews can
     * already have switched to the direct debit row before the method switch runs.
     */
    private fun setViews() {
        paymentPayload?.let { payment ->
            requireView().findViewById<TextView>(R.id.paymentSummaryAmountTextView).text =
                formatAmount(payment.amount)
            setStatusLabel(payment.paymentStatus, payment.refundStatus)
            setDataViews(payment.refundStatus, payment.paymentType)
            requireView().findViewById<TextView>(R.id.dateOfPaymentTextView).text =
                payment.date?.let { SolmenixDateFormatter.format(it) } ?: "-/-"
            // A missing billing address leaves this text null until the observer supplies a
            // fallback.
            requireView().findViewById<TextView>(R.id.paymentForAddressTextView).text =
                payment.billingAddress?.getFullAddress(", ")

            when (payment.method) {
                PaymentMethod.CARD -> {
                    payment.card?.let { card ->
                        requireView().findViewById<ImageView>(R.id.iconView)
                            .setImageResource(card.brandIcon())
                        requireView().findViewById<TextView>(R.id.last4DigitsTextView).text =
                            String.format(
                                getString(R.string.card_ending_last_four),
                                card.last4Digits()
                            )
                        requireView().findViewById<TextView>(R.id.last4DigitsTextView)
                            .boldenSubstring(card.last4Digits())
                    } ?: hidePaymentCardView(payment.paymentType == "direct-debit")

                }
                PaymentMethod.GOOGLE_PAY -> {
                    setWalletView(Method.GOOGLE_PAY)
                }
                PaymentMethod.APPLE_PAY -> {
                    setWalletView(Method.APPLE_PAY)
                }
                else -> {
                }
            }
        } ?: showError()
    }

    /**
     * Help opens only while the fragment is attached to an activity. Otherwise the click is
     * ignored.
     */
    override fun onToolbarSubtitleButtonClicked() {
        activity?.let { activity ->
            coordinator.showHelp(activity)
        }
    }

    /**
     * Hides the card row and, by default, keeps the method label visible for the row that replaces
     * it.
     */
    private fun hidePaymentCardView(showLabel: Boolean = true) {
        requireView().findViewById<ConstraintLayout>(R.id.cardLayout).setVisibility(false)
        requireView().findViewById<TextView>(R.id.paymentSummaryMethodLabel).setVisibility(showLabel)
    }

    /**
     * The amount arrives in minor units and is divided by 100, so 1250 is formatted as 12.5. The
     * amount view's context is used to style the text.
     */
    private fun formatAmount(amount: Int): SpannableString {
        return requireView().findViewById<TextView>(R.id.paymentSummaryAmountTextView).let { view ->
            BalanceFormatter.formatAndStyleBalance(
                amount.toDouble() / 100,
                view.context
            )
        }
    }

    /**
     * Swaps the card row for the wallet row, filling it with the icon and text of the given
     * method.
     */
    private fun setWalletView(method: Method) {
        hidePaymentCardView()
        requireView().findViewById<ImageView>(R.id.walletPayIcon).apply {
            this.setImageResource(method.iconResId)
        }
        requireView().findViewById<TextView>(R.id.walletPayText).apply {
            this.text = getString(method.stringResId)
        }
        requireView().findViewById<CardView>(R.id.walletPayLayout).setVisibility(true)
    }

    /**
     * A refund shows only the refund label. A failed payment shows only the failed label. Any
     * other status leaves the three labels as they were inflated.
     */
    private fun setStatusLabel(status: PaymentStatus, refundStatus: String?) {
        if (refundStatus != "none") {
            hideViews(
                requireView().findViewById(R.id.paymentSummaryStatusSuccess),
                requireView().findViewById(R.id.paymentSummaryStatusFailed)
            )
            requireView().findViewById<TextView>(R.id.paymentSummaryRefund).visibility = View.VISIBLE
        } else {
            if (status == PaymentStatus.FAILED) {
                hideViews(
                    requireView().findViewById(R.id.paymentSummaryStatusSuccess),
                    requireView().findViewById(R.id.paymentSummaryRefund)
                )
                requireView().findViewById<TextView>(R.id.paymentSummaryStatusFailed).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * On a refund, the address rows are hidden and the titles and labels switch to refund wording.
     * A direct debit refund also gets its own warning text and the direct debit row. A direct
     * debit payment that is not a refund shows the same row and hides the address.
     */
    private fun setDataViews(refundStatus: String?, paymentType: String?) {
        if (refundStatus != "none") {
            // Refunded
            hideViews(
                requireView().findViewById(R.id.cardholderAddressLabel),
                requireView().findViewById(R.id.paymentForAddressTextView)
            )
            if (paymentType == "direct-debit") {
                requireView().findViewById<TextView>(R.id.refundWarningTextView).text =
                    getString(R.string.refund_warning_dd_label)
                hidePaymentCardView()
                setWalletView(Method.DIRECT_DEBIT)
            }
            requireView().findViewById<TextView>(R.id.refundWarningTextView).visibility =
                View.VISIBLE
            requireView().findViewById<SolmenixAppBarLayout>(R.id.appBar)
                .setTitle(getString(R.string.refund_summary))
            requireView().findViewById<TextView>(R.id.dateOfPaymentLabel).text =
                getString(R.string.date_of_refund)
            requireView().findViewById<TextView>(R.id.paymentSummaryMethodLabel).text =
                getString(R.string.refunded_to)
        } else {
            if (paymentType == "direct-debit") {
                setWalletView(Method.DIRECT_DEBIT)
                hideViews(
                    requireView().findViewById(R.id.cardholderAddressLabel),
                    requireView().findViewById(R.id.paymentForAddressTextView)
                )
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden views take no space in the layout.
     */
    private fun hideViews(vararg views: View) {
        views.forEach {
            it.visibility = View.GONE
        }
    }

    /**
     * Shown from setViews when the payload is missing. The dialog offers only an OK button.
     */
    private fun showError() {
        showSolmenixDialog(
            title = getString(R.string.error),
            message = getString(R.string.load_payment_summary_error),
            primaryCTA = getString(R.string.ok),
        )
    }

    /**
     * Label and icon resources for methods shown in the wallet row. DIRECT_DEBIT is selected from
     * the payment type rather than from PaymentMethod.
     */
    enum class Method(val stringResId: Int, @DrawableRes val iconResId: Int) {
        GOOGLE_PAY(R.string.google_pay, R.drawable.ic_google_pay_mark_gray),
        APPLE_PAY(R.string.apple_pay, R.drawable.ic_apple_pay),
        DIRECT_DEBIT(R.string.direct_debit, R.drawable.ic_direct_debit_mark)
    }
}
