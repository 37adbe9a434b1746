/*
 * Shows the screen for a failed payment: an animation, the error's message or a generic one, a
 * help line with a styled phone link, and three buttons. The optional PaymentError travels in the
 * fragment's arguments. newInstance writes it there, and onCreate reads it back before the view is
 * built. Every button passes the hosting activity to the injected PaymentsCoordinator, which
 * decides where to go next.
 */
package com.solmenix.cxr.payments.paymentfailure

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.PaymentError
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.utils.underlineText

import org.koin.android.ext.android.inject

class PaymentFailureFragment : Fragment() {

    private val coordinator: PaymentsCoordinator by inject()

    /**
     * This stays null when newInstance got no error, and the message view then falls back to the
     * generic failure text.
     */
    private var paymentError: PaymentError? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            paymentError = getParcelable(ArgPaymentError)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_failure, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().apply {
            findViewById<LottieAnimationView>(R.id.failureAnimation).playAnimation()

            val phoneFormatted = getString(R.string.ContactPhoneNumber)
            // The href drops the spaces from the displayed number, so text reading '12 34' links
            // to tel:1234 while still showing '12 34'.
            val phoneLinkHtml =
                "<a href=\"tel:" + phoneFormatted.replace(" ", "") + "\">" + phoneFormatted + "</a>"
            val phoneText = SpannableStringBuilder()
                .append(getString(R.string.payments_trouble_information))
                .append("\n")
            // Both span starts are taken after the info line and its newline, so the colour and
            // underline spans cover only the phone link appended below.
            val span = UnderlineSpan()
            val spanStart = phoneText.length
            val spanColor = ForegroundColorSpan(ContextCompat.getColor(context, R.color.linkBlue))

            val spanColorStart = phoneText.length
            phoneText.append(HtmlCompat.fromHtml(phoneLinkHtml, HtmlCompat.FROM_HTML_MODE_LEGACY))
            // The end index is read after the append, so each span stretches over the whole text
            // that fromHtml produced for the link.
            phoneText.setSpan(spanColor, spanColorStart, phoneText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            phoneText.setSpan(span, spanStart, phoneText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            findViewById<TextView>(R.id.messageTextView).apply {
                text = paymentError?.message ?: getString(R.string.payment_transaction_failed)
            }

            findViewById<TextView>(R.id.informationTextView).apply {
                text = phoneText
            }

            with(findViewById<Button>(R.id.strugglingToPayButton)) {
                underlineText()
            }
        }
        // Listeners are attached only after the text and animation are set up, and they use the
        // same requireView, which exists by this point.
        observeViews()
    }

    private fun observeViews() {
        requireView().apply {
            findViewById<Button>(R.id.strugglingToPayButton).setOnClickListener {
                // activity is null once the fragment is detached, and in that case the tap does
                // nothing.
                activity?.let { coordinator.viewStrugglingToPay(it) }
            }

            findViewById<Button>(R.id.tryAgainButton).setOnClickListener {
                activity?.let { coordinator.goBack(it) }
            }

            findViewById<Button>(R.id.cancelButton).setOnClickListener {
                activity?.let { coordinator.returnToHomeScreen(it) }
            }
        }
    }

    companion object {
        const val Tag = "PaymentFailure"
        private const val ArgPaymentError = "paymentError"

        /**
         * A null error is also put into the bundle, and onCreate reads it back as null.
         */
        fun newInstance(paymentError: PaymentError? = null): PaymentFailureFragment {
            return PaymentFailureFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ArgPaymentError, paymentError)
                }
            }
        }
    }
}
