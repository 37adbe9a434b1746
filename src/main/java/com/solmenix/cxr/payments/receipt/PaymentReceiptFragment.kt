/*
 * Shows the payment-complete screen: a confirmation message with the customer's email in bold, a
 * success animation replayed on each resume, and buttons that hand control to the payments
 * coordinator. When the view model says a review prompt is due, the prompt is shown, recorded as
 * shown, and this fragment becomes its listener. The prompt's callbacks either log sentiment to
 * analytics or run the Play in-app review flow, whose outcome is written back into the prompt's
 * state.
 */
package com.solmenix.cxr.payments.receipt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.utils.boldenSubstring
import com.solmenix.cxr.utils.underlineText
import com.solmenix.cxr.views.PromptListener
import com.solmenix.cxr.views.ReviewPromptView
import com.solmenix.cxr.views.ReviewPromptView.ReviewStates
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class PaymentReceiptFragment : Fragment(), PromptListener {
    companion object {
        const val Tag = "PaymentReceiptFragment"

        fun newInstance() = PaymentReceiptFragment()
    }

    private val coordinator: PaymentsCoordinator by inject()
    private val paymentReceiptViewModel: PaymentReceiptViewModel by viewModel()
    private val analytics: AppAnalytics by inject()
    private var emailAddress = ""

    private lateinit var manager: ReviewManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_payment_receipt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The prompt is recorded as shown as soon as it appears, so the repository's check decides
        // whether later receipts show it. The listener is attached only in this branch, which is
        // also the only place manager is set, so the prompt's callbacks always find it
        // initialised.
        if (paymentReceiptViewModel.shouldShowReviewPrompt()) {
            requireView().findViewById<ReviewPromptView>(R.id.reviewPrompt)?.visibility = View.VISIBLE
            paymentReceiptViewModel.setReviewPromptShown()
            manager = ReviewManagerFactory.create(view.context)
            requireView().findViewById<ReviewPromptView>(R.id.reviewPrompt).listener = this
        }

        // This is an empty string when the repository holds no customer, so the message is built
        // without an address.
        emailAddress = paymentReceiptViewModel.emailAddress()
        requireView().findViewById<TextView>(R.id.paymentCompleteMessageTextView).text = context?.getString(R.string.your_payment_is_complete_message, emailAddress)
        requireView().findViewById<TextView>(R.id.paymentCompleteMessageTextView).boldenSubstring(emailAddress)

        val strugglingToPayButton = requireView().findViewById<Button>(R.id.strugglingToPayButton)
        strugglingToPayButton.underlineText()

        // The activity?.let guards ignore clicks once the fragment is detached, because the
        // coordinator calls need an activity.
        requireView().findViewById<Button>(R.id.doneButton).setOnClickListener {
            activity?.let { coordinator.paymentCompleted(it) }
        }

        requireView().findViewById<Button>(R.id.strugglingToPayButton).setOnClickListener {
            activity?.let { coordinator.viewStrugglingToPay(it) }
        }
    }

    /**
     * This runs on every resume, so the animation replays whenever the user comes back to this
     * screen.
     */
    override fun onResume() {
        super.onResume()
        val animationView = requireView().findViewById<LottieAnimationView>(R.id.successLottieAnimation)
        animationView.playAnimation()
    }

    /**
     * Every pause hides the prompt, and nothing in this fragment makes it visible again, so it
     * stays hidden after a resume.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<ReviewPromptView>(R.id.reviewPrompt).visibility = View.GONE
    }

    /**
     * Asks Play for a ReviewInfo asynchronously. On success the review flow is launched, and on
     * failure the prompt switches to the good-without-review state.
     */
    override fun requestReview() {
        val request = manager.requestReviewFlow()
        request.addOnSuccessListener {
            startReview(it)
        }
        request.addOnFailureListener {
            requireView().findViewById<ReviewPromptView>(R.id.reviewPrompt).setState(ReviewStates.GOOD_NO_REVIEW)
        }
    }

    override fun sadFaceSelected() {
        analytics.trackEvent(AnalyticsEvent.Payment.BadReview())
    }

    override fun happyFaceSelected() {
        analytics.trackEvent(AnalyticsEvent.Payment.GoodReview())
    }

    private fun startReview(reviewInfo: ReviewInfo) {
        // activity?.run yields null when there is no activity, which sends control to the
        // fallback. Otherwise the launch callbacks set the prompt state from the outcome of the
        // flow.
        activity?.run {
            manager.launchReviewFlow(this, reviewInfo)
                .addOnFailureListener { findViewById<ReviewPromptView>(R.id.reviewPrompt).setState(ReviewStates.GOOD_NO_REVIEW) }
                .addOnSuccessListener { findViewById<ReviewPromptView>(R.id.reviewPrompt).setState(ReviewStates.GOOD_WITH_REVIEW) }
        } ?: run {
            // Without an activity the review flow cannot be launched
            requireView().findViewById<ReviewPromptView>(R.id.reviewPrompt).setState(ReviewStates.GOOD_NO_REVIEW)
        }
    }
}
