/*
 * Shows the user's meters as a list, takes meter readings and runs the whole submission flow
 * around them. MeterReadViewModel owns the data, and the fragment only observes its LiveData and
 * forwards user actions to it. A submission starts with onSubmitClicked from the adapter and
 * passes a validity check. It then goes through a confirm dialog to submitMeterReading, and the
 * result comes back through the submitting, submitted and error observers. A rejected read opens
 * RejectedReadDialogue, which can route to the zero-consumption or lower-than-previous screens via
 * MainCoordinator; those screens report back through updateOverrideSubmission. The toolbar's
 * primary button toggles a torch, gated by the camera permission, and the measured list height is
 * published through fragmentHeight.
 */
package com.solmenix.cxr.meterread

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.meterread.rejectedread.RejectedReadDialogue
import com.solmenix.cxr.meterread.zeroconsumption.OverrideListener
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.MeterRegister
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.network.model.ReadError
import com.solmenix.cxr.network.model.ReadSubmissionError
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.showSolmenixDialog
import com.solmenix.cxr.utils.torch.Torch

import java.util.Date

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as its own listener for the app bar, the readings adapter, the torch and both override
 * flows; the second OverrideListener comes from a different package, so it is written out in full.
 */
class MeterReadFragment : Fragment(), ReloadableFragment, SolmenixAppBarLayout.Listener, MeterReadingsListener,
    Torch.Listener, OverrideListener, com.solmenix.cxr.meterread.lowerthanprevious.OverrideListener {
    private val analytics: AppAnalytics by inject()
    private val coordinator: MainCoordinator by inject()
    val meterReadViewModel: MeterReadViewModel by viewModel()
    private var meterReadAdapter: MeterReadingsAdapter? = null

    /**
     * Both default to this fragment and are handed to the coordinator, so the override screens
     * report back into this fragment's own callbacks.
     */
    private var overrideListener: OverrideListener = this
    private var ltpOverrideListener: com.solmenix.cxr.meterread.lowerthanprevious.OverrideListener = this

    /**
     * Built in onResume, released in onPause and nulled in onDestroy, so every torch call is
     * null-safe and does nothing while no torch exists.
     */
    private var torch: Torch? = null

    /**
     * Holds the latest confirm dialog so that the submission observers can show loading on it or
     * dismiss it. It is replaced on each submit and never cleared.
     */
    private var meterSubmitDialog: SolmenixDialog? = null

    /**
     * Stays at -1 until the adapter first reports a bound view; after that it carries the summed
     * row height in pixels for whoever observes it.
     */
    var fragmentHeight = MutableLiveData(-1)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meter_read, container, false)
    }

    /**
     * Listeners and observers are wired before the first agreement load is requested.
     * requireView() already works here because onCreateView has returned the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addViewListeners()
        observeViewModelAgreements()
        observeViewModelSubmissions()
        view.findViewById<SolmenixAppBarLayout>(R.id.appBar).listener = this
        // Pull-to-refresh and reloadRequested pass true; the initial load passes false.
        meterReadViewModel.updateMeterAgreements(false)

        analytics.trackEvent(AnalyticsEvent.MeterRead.open())

        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.meterReadRecyclerView).layoutManager = layoutManager

        // The adapter reports submit taps back through this fragment as its MeterReadingsListener.
        // It is seeded with the current meters, and the list is replaced again on each
        // agreementReadSuccess.
        meterReadAdapter = MeterReadingsAdapter(this).apply {
            detailedMeters = meterReadViewModel.detailMeters
        }

        // Measures only the rows the RecyclerView currently has attached, so rows that are not
        // laid out are not counted. For example, 3 meters and 4 children give childCount 3; rows
        // of height 200 with 8 top and 8 bottom margin then sum to 3 × 216 = 648.
        meterReadAdapter?.hasBoundView?.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                if (b) {
                    var listHeight = 0

                    val meterCount = meterReadViewModel.detailMeters.size
                    val recycler = requireView().findViewById<RecyclerView>(R.id.meterReadRecyclerView)

                    // Sum the rows' heights, leaving out the last child when there are more children than meters.
                    val childCount: Int
                    if (recycler.childCount > meterCount) {
                        childCount = recycler.childCount - 1
                    } else {
                        childCount = recycler.childCount
                    }

                    for (i in recycler.children.withIndex()) {
                        if (i.index < childCount) {
                            // Margins count only when the layout params are MarginLayoutParams;
                            // otherwise each side adds 0.
                            val height = i.value.height + ((i.value.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) + ((i.value.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
                            listHeight += height
                        }
                    }

                    // postValue hands the height over to the main thread, so observers see it
                    // later rather than inside this callback.
                    fragmentHeight.postValue(listHeight)
                }
            }

        })

        // The adapter is attached only after the hasBoundView observer is in place, so the first
        // bind is not missed.
        view.findViewById<RecyclerView>(R.id.meterReadRecyclerView).adapter = meterReadAdapter
    }

    override fun onResume() {
        super.onResume()
        // A new Torch is made on each resume with this fragment as its listener, so torch changes
        // reach torchStateChanged. If there is no context, the torch stays as it was.
        context?.let { context ->
            torch = Torch(context, this)
        }
        meterReadViewModel.resume()
    }

    override fun onPause() {
        // The torch is switched off before it is released, so the light does not stay on while the
        // fragment is paused.
        if (torch?.isTorchOn() == true)
            toggleTorch()
        // onResume makes a new torch, so this one stops listening to the system's torch.
        torch?.release()
        super.onPause()
    }

    /**
     * Hiding the fragment switches the torch off; showing it again does not switch it back on.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden && torch?.isTorchOn() == true) {
            toggleTorch()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onDestroy() {
        meterReadViewModel.pause()
        torch = null
        super.onDestroy()
    }

    override fun onToolbarPrimaryButtonClicked() {
        toggleTorch()
    }

    override fun onToolbarSubtitleButtonClicked() {
        // A null help content means nothing is shown.
        meterReadViewModel.getHelpContent(requireContext())?.let { showHelp(it) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After a grant, the toggle is retried, so the tap that triggered the permission request
        // still takes effect; a denial does nothing.
        if (requestCode == CAMERA_REQUEST_CODE && hasCameraPermission()) {
            toggleTorch()
        }
    }

    override fun onSubmitClicked(detailedMeter: DetailedMeter, readingDate: Date, registerReadings: FloatArray) {
        // An invalid reading stops here without any dialog from this fragment.
        if (meterReadViewModel.isValidSubmission(registerReadings, detailedMeter)) {
            showSubmitDialogue(
                detailedMeter,
                readingDate,
                registerReadings,
                MeterReadSubmission(detailedMeter, registerReadings, null, readingDate)
            )
        }
    }

    /**
     * Pairs each rejected register with its entered value and error. Every button then dismisses
     * the dialogue and decides what happens to the stored submit error.
     */
    private fun showRejectedReadDialogue(
        readSubmissionError: ReadSubmissionError,
        meterReadSubmission: MeterReadSubmission
    ) {
        val rejectedReads = meterReadSubmission.mapErrorAndReadValueToRegister(readSubmissionError)
        val dialogue =
            RejectedReadDialogue(rejectedReads).newInstance(object : RejectedReadDialogue.RejectReadListener {
                override fun onSubmitDifferentReadClicked(
                    dialog: RejectedReadDialogue,
                    rejectedReads: List<Triple<MeterRegister, Float, ReadError>>,
                    readError: String?
                ) {
                    super.onSubmitDifferentReadClicked(dialog, rejectedReads, readError)
                    dialog.dismiss()

                    // Only the two known error codes are tracked; any other code, or null, tracks
                    // nothing.
                    readError?.let {
                        when (it) {
                            "SAME_AS_LAST_ACCEPTED" -> analytics.trackEvent(AnalyticsEvent.MeterRead.ZeroConsumptionDifferentReading())
                            "LOWER_THAN_PREVIOUS" -> analytics.trackEvent(AnalyticsEvent.MeterRead.LowerThanPreviousDifferentReading())
                        }
                    }

                    // Tells the adapter to clear the entered readings so that the user can type
                    // new ones.
                    meterReadAdapter?.clearReadings = true
                    // LiveData replays its last value to a new observer, so a rejected-read error
                    // left in place would reopen this dialogue when the view is recreated; posting
                    // null routes the observer to its empty branch instead.
                    meterReadViewModel.meterReadingSubmitError.postValue(null)

                }

                // Routes to the override screen that matches the error code and passes along the
                // submission being corrected. An unknown or null code only dismisses the dialogue.
                override fun onReadingCorrectClicked(dialog: RejectedReadDialogue, readError: String?) {
                    super.onReadingCorrectClicked(dialog, readError)
                    dialog.dismiss()

                    activity?.let {
                        readError?.let { error ->
                            when (error) {
                                "SAME_AS_LAST_ACCEPTED" -> {
                                    coordinator.showZeroConsumption(it, overrideListener, meterReadSubmission)
                                    analytics.trackEvent(AnalyticsEvent.MeterRead.ZeroConsumptionReadingCorrect())
                                }
                                "LOWER_THAN_PREVIOUS" -> {
                                    coordinator.showLowerThanPrevious(it, ltpOverrideListener, meterReadSubmission)
                                    analytics.trackEvent(AnalyticsEvent.MeterRead.LowerThanPreviousReadingCorrect())
                                }
                            }
                        }

                    }
                }

                override fun onSendMessageClicked(dialog: RejectedReadDialogue) {
                    super.onSendMessageClicked(dialog)
                    meterReadViewModel.meterReadingSubmitError.postValue(null)
                    dialog.dismiss()

                    activity?.let {
                        // Opens the report-problem subjects with no preset subject.
                        coordinator.showReportProblemSubjects(it, null)
                    }
                }

                override fun onCancel(dialog: RejectedReadDialogue) {
                    super.onCancel(dialog)
                    // Cancel, pause, send-message and contact-us clear the stored error for the
                    // same reason.
                    meterReadViewModel.meterReadingSubmitError.postValue(null)
                    dialog.dismiss()
                }

                override fun onPaused(dialog: RejectedReadDialogue) {
                    super.onPaused(dialog)
                    meterReadViewModel.meterReadingSubmitError.postValue(null)
                    dialog.dismiss()
                }

                override fun onContactUs(dialog: RejectedReadDialogue) {
                    super.onContactUs(dialog)
                    meterReadViewModel.meterReadingSubmitError.postValue(null)
                    dialog.dismiss()
                    activity?.let {
                        // Contact-us opens the report-problem screen with a prefilled message
                        // about an incorrect reading.
                        val message = it.getString(R.string.message_meter_reading_incorrect)
                        coordinator.showReportProblemMessage(it, message)
                    }
                }
            })
        // Shown on the child fragment manager, so the dialogue belongs to this fragment.
        dialogue.show(childFragmentManager, "RejectedReadDialogue")
    }

    private fun showSubmitDialogue(
        detailedMeter: DetailedMeter,
        readingDate: Date,
        registerReadings: FloatArray,
        meterReadSubmission: MeterReadSubmission
    ) {
        // A null fuel type is tracked as FuelType.UNKNOWN, here and on success.
        analytics.trackEvent(AnalyticsEvent.MeterRead.submit(detailedMeter.fuelType ?: FuelType.UNKNOWN))
        meterSubmitDialog = SolmenixDialog.newInstance(
            title = getString(R.string.is_this_correct),
            message = meterReadViewModel.getMeterReadingConfirmationText(detailedMeter, registerReadings, readingDate),
            primaryCTA = getString(R.string.submit),
            secondaryCTA = getString(android.R.string.cancel),
            lottieResId = R.raw.lottie_mrconfirm,
            listener = object : SolmenixDialog.SolmenixDialogListener {
                // Submit does not dismiss the dialog. It stays open to show the
                // meterReadingSubmitting spinner and is closed by the submitted or error observer.
                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    analytics.trackEvent(AnalyticsEvent.MeterRead.confirm())
                    meterReadViewModel.submitMeterReading(detailedMeter, meterReadSubmission)
                }

                override fun onSecondaryClicked(dialog: SolmenixDialog) {
                    analytics.trackEvent(AnalyticsEvent.MeterRead.cancel())
                    dialog.dismiss()
                }
            }
        )
        meterSubmitDialog?.let {
            it.show(childFragmentManager, SolmenixDialog.tag)
        }
    }

    override fun torchStateChanged(enabled: Boolean) {
        // The colour is null when there is no context and is passed on as null.
        val colour = context?.let {
            ContextCompat.getColor(
                it,
                if (enabled) R.color.solmenixGreen else R.color.darkGray
            )
        }
        val resource = if (enabled) R.drawable.ic_mr_torch_on else R.drawable.ic_mr_torch_off
        requireView().findViewById<SolmenixAppBarLayout>(R.id.appBar)
            ?.changePrimaryButtonIcon(resource, true, colour)
    }

    private fun observeViewModelAgreements() {
        // A null value counts as false, so the list stays visible and the empty state stays
        // hidden.
        meterReadViewModel.noMetersAvailable.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean?) {
                requireView().findViewById<View>(R.id.noMeterReadingsHolder).visibility = if (b == true) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).visibility = if (b == true) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                if (b == true) {
                    requireView().findViewById<LottieAnimationView>(R.id.emptyLottieAnimationView).playAnimation()
                }
            }
        })
        // Any value, including false or null, stops the refresh spinner and hands the adapter the
        // view model's current meter list.
        meterReadViewModel.agreementReadSuccess.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean?) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                meterReadAdapter?.detailedMeters = meterReadViewModel.detailMeters

            }

        })
        meterReadViewModel.agreementReadError.observe(viewLifecycleOwner, object : Observer<SolmenixError> {
            override fun onChanged(e: SolmenixError) {
                showAgreementError(e)
            }
        })
        meterReadViewModel.isLoading.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                showLoading(b)
            }
        })

        // showLoading, showAgreementError and agreementReadSuccess also force this spinner off, so
        // whichever runs last decides.
        meterReadViewModel.isRefreshing.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = b
            }
        })
    }

    private fun observeViewModelSubmissions() {
        meterReadViewModel.meterReadingSubmitting.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                // A new view gets the last value too, when the confirm dialog may be long gone.
                meterSubmitDialog?.takeIf { it.view != null }?.showLoading(b)
            }
        })

        // This fires both for a direct submission and for an override result that
        // updateOverrideSubmission posts here.
        meterReadViewModel.meterReadingSubmitted.observe(viewLifecycleOwner,
            object : Observer<MeterReadSubmission> {
                override fun onChanged(submission: MeterReadSubmission) {
                analytics.trackEvent(AnalyticsEvent.MeterRead.success(submission.detailedMeter.fuelType ?: FuelType.UNKNOWN))
                meterSubmitDialog?.dismiss()

                // Lets the adapter update the submitted meter's row.
                meterReadAdapter?.meterReadSubmitted(submission)
            }
        })

        meterReadViewModel.meterReadingSubmitError.observe(
            viewLifecycleOwner,
            object : Observer<SolmenixError?> {
                override fun onChanged(e: SolmenixError?) {
                    // This runs for every change, including the null posted when a rejected-read
                    // dialogue is closed. The error event is tracked only for a real error, but
                    // the submit dialog is dismissed in that case too.
                    if (e != null) analytics.trackEvent(AnalyticsEvent.MeterRead.error(), e)
                    meterSubmitDialog?.dismiss()
                    when (e) {
                        // If rejected read.
                        is ReadSubmissionError -> {
                            // If the view model holds no submission, nothing is shown for the
                            // rejected read.
                            meterReadViewModel.meterSubmission?.let { showRejectedReadDialogue(e, it) }
                        }
                        null -> {
                            // We've dismissed rejected read dialogue
                        }
                        else -> {
                            // Any other error gets a plain error dialog, whose buttons clear the
                            // error again.
                            showErrorDialogue(e)
                        }
                    }
                }
            })

        meterReadViewModel.submissionAvailability.observe(
            viewLifecycleOwner,
            object : Observer<MeterReadSubmissionAvailability?> {
                override fun onChanged(availability: MeterReadSubmissionAvailability?) {

                    // Closing and closed differ only in their texts. Any other value, including
                    // null, shows the readings and hides the unavailable view.
                    when (availability) {
                        MeterReadSubmissionAvailability.ACCOUNT_CLOSING -> {
                            with(requireView().findViewById<View>(R.id.scrollView)) { visibility = View.GONE }
                            with(requireView().findViewById<View>(R.id.accountClosedView)) { visibility = View.VISIBLE }
                            with(requireView().findViewById<TextView>(R.id.meterReadingsUnavailableTitle)) {
                                text = getString(R.string.account_closing)
                            }
                            with(requireView().findViewById<TextView>(R.id.meterReadingsUnavailableMessage)) {
                                text = getString(R.string.meter_read_account_closing_message)
                            }
                        }
                        MeterReadSubmissionAvailability.ACCOUNT_CLOSED -> {
                            with(requireView().findViewById<View>(R.id.scrollView)) { visibility = View.GONE }
                            with(requireView().findViewById<View>(R.id.accountClosedView)) { visibility = View.VISIBLE }
                            with(requireView().findViewById<TextView>(R.id.meterReadingsUnavailableTitle)) {
                                text = getString(R.string.account_closed)
                            }
                            with(requireView().findViewById<TextView>(R.id.meterReadingsUnavailableMessage)) {
                                text = getString(R.string.meter_read_account_closed_message)
                            }
                        }
                        else -> {
                            with(requireView().findViewById<View>(R.id.scrollView)) { visibility = View.VISIBLE }
                            with(requireView().findViewById<View>(R.id.accountClosedView)) { visibility = View.GONE }
                        }
                    }
                }
            })
    }

    private fun addViewListeners() {
        // Pull-to-refresh forces a reload, just as reloadRequested does.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            meterReadViewModel.updateMeterAgreements(true)
        }
    }

    private fun showHelp(helpContent: HelpContent) {
        activity?.let {
            coordinator.showHelpContent(it, helpContent)
        }
    }

    /**
     * Network errors only stop the refresh spinner; any other error also shows a dismissible OK
     * dialog.
     */
    private fun showAgreementError(e: SolmenixError) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        if (e !is NetworkError) {
            context?.let {
                showSolmenixDialog(
                    title = it.getString(R.string.error),
                    message = e.message,
                    primaryCTA = it.getString(android.R.string.ok),
                    listener = object : SolmenixDialog.SolmenixDialogListener {
                        override fun onPrimaryClicked(dialog: SolmenixDialog) {
                            dialog.dismiss()
                        }

                        override fun onSecondaryClicked(dialog: SolmenixDialog) {
                            dialog.dismiss()
                        }

                    }
                )
            }
        }
    }

    /**
     * Both buttons post null so that this error is not replayed to a recreated view.
     */
    private fun showErrorDialogue(e: SolmenixError) {
        context?.let {
            meterSubmitDialog?.dismiss()
            showSolmenixDialog(
                title = it.getString(R.string.error),
                message = e.message,
                primaryCTA = it.getString(R.string.ok),
                lottieResId = R.raw.lottie_popup_error,
                listener = object : SolmenixDialog.SolmenixDialogListener {
                    override fun onPrimaryClicked(dialog: SolmenixDialog) {
                        meterReadViewModel.meterReadingSubmitError.postValue(null)
                        dialog.dismiss()
                    }

                    override fun onSecondaryClicked(dialog: SolmenixDialog) {
                        meterReadViewModel.meterReadingSubmitError.postValue(null)
                        dialog.dismiss()
                    }
                }
            )
        }
    }

    /**
     * The spinner and the list are shown one at a time. The Lottie animation plays only while
     * loading, and pull-to-refresh is stopped either way.
     */
    private fun showLoading(isLoading: Boolean) {
        requireView().findViewById<View>(R.id.meterReadLoadingSpinner).visibility =
            if (isLoading) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.meterReadRecyclerView).visibility =
            if (!isLoading) View.VISIBLE else View.GONE

        if (isLoading) {
            requireView().findViewById<LottieAnimationView>(R.id.meterReadLoadingSpinner).playAnimation()
        } else {
            requireView().findViewById<LottieAnimationView>(R.id.meterReadLoadingSpinner).cancelAnimation()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    /**
     * Without the permission, the camera permission is requested instead, and the answer returns
     * to onRequestPermissionsResult.
     */
    private fun toggleTorch() {
        if (hasCameraPermission()) {
            torch?.toggleTorch()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        }
    }

    /**
     * A detached fragment, with no context, counts as having no permission.
     */
    private fun hasCameraPermission() =
        context != null &&
            ContextCompat.checkSelfPermission(context as Context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun reloadRequested() {
        meterReadViewModel.updateMeterAgreements(true)
    }

    /**
     * Reposting the override result into meterReadingSubmitted sends it through the same success
     * path as a normal submit: analytics, dismissing the dialog and updating the adapter.
     */
    override fun updateOverrideSubmission(meterReadSubmission: MeterReadSubmission?) {
        meterReadViewModel.meterReadingSubmitted.postValue(meterReadSubmission)
    }

    companion object {
        const val Tag = "MeterReadFragment"
        /**
         * Request code matched in onRequestPermissionsResult to recognise the camera request.
         */
        const val CAMERA_REQUEST_CODE = 3473

        fun newInstance(): MeterReadFragment {
            return MeterReadFragment()
        }
    }
}
