/*
 * Shows the top-ups carried by one payment activity payload as a scrolling list. newInstance
 * stores the payload in the fragment arguments, onCreate reads it back into topUpPayload, and
 * onViewCreated, which runs after it, hands the payload's topUps to a TopUpSummaryAdapter or shows
 * an error dialog when none can be read. The toolbar's subtitle button opens help through the
 * injected coordinator, and each resume records the screen with analytics.
 */
package com.solmenix.cxr.smartpayg.topup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.showSolmenixDialog
import org.koin.android.ext.android.inject

class TopUpSummaryFragment : Fragment(), SolmenixAppBarLayout.Listener {

    private val coordinator by inject<MainCoordinator>()
    private val analytics by inject<AppAnalytics>()

    override fun onToolbarSubtitleButtonClicked() {
        activity?.let { coordinator.showHelp(it) }
    }

    companion object {
        val tag = "TopUpSummaryFragment"
        private const val ArgProducts = "topUpProductSummary"

        /**
         * Passing the payload through the arguments Bundle rather than a constructor lets the
         * system restore it when it recreates the fragment, which is why the payload is stored as
         * a Serializable.
         */
        fun newInstance(activityItem: PaymentActivityPayload): TopUpSummaryFragment {
            val fragment = TopUpSummaryFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ArgProducts, activityItem)
            }
            return fragment
        }
    }

    private var topUpPayload: PaymentActivityPayload? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast gives null when the argument is missing or of another type, and
        // onViewCreated turns that null into the error dialog.
        topUpPayload = arguments?.getSerializable(ArgProducts) as? PaymentActivityPayload
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_topup_summary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SolmenixAppBarLayout>(R.id.appBar).listener = this
        requireView().findViewById<RecyclerView>(R.id.topupSummaryRecyclerview).layoutManager = LinearLayoutManager(context)

        // Null when either the payload or its topUps is missing; an empty list is not an error and
        // just yields an empty list.
        val summaryList = topUpPayload?.topUps
        if (summaryList != null) {
            requireView().findViewById<RecyclerView>(R.id.topupSummaryRecyclerview).adapter = TopUpSummaryAdapter(summaryList)
        } else {
            showError()
        }
    }

    private fun showError() {
        showSolmenixDialog(
                title = getString(R.string.error),
                message = getString(R.string.load_topup_summary_error),
                primaryCTA = getString(R.string.ok))
    }

    override fun onResume() {
        super.onResume()
        // Tracked in onResume, so the screen is recorded each time it returns to the foreground.
        analytics.trackScreen(Screen.TOPUP_SUMMARY, activity)
    }
}
