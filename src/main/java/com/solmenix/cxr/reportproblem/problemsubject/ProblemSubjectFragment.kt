/*
 * Shows the report-a-problem subject picker: it inflates a screen with a vertical RecyclerView,
 * picks a string array of subjects from the HelpContent passed in its arguments, and hands that
 * array with a fixed title to ProblemSubjectAdapter. The fragment is the adapter's delegate, so a
 * tapped subject returns to contentClicked, which records an analytics event and asks the
 * MainCoordinator to open the problem message screen for that subject. Create instances through
 * newInstance so the arguments bundle holds the help content.
 */
package com.solmenix.cxr.reportproblem.problemsubject

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.reportproblem.ReportProblemViewModel

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProblemSubjectFragment : Fragment(), ProblemSubjectAdapter.ProblemSubjectDelegate {

    private val coordinator: MainCoordinator by inject()
    private val reportProblemViewModel: ReportProblemViewModel by viewModel()
    private val analytics: AppAnalytics by inject()

    companion object {
        private var Tag = "ProblemSubjectFragment"
        const val ArgHelpContent = "helpContent"

        // Stores the help content as a Serializable argument, so it survives fragment recreation;
        // passing null stores null and leads to the generic subject list.
        fun newInstance(helpContent: HelpContent?) = ProblemSubjectFragment()
                .apply {
                    arguments = Bundle().apply {
                        putSerializable(ArgHelpContent, helpContent)
                    }
                }

        fun getTag() = Tag
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_problem_subject_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is already attached at this point, so view!! is the same view passed in;
        // without a layout manager the RecyclerView lays out no rows.
        this.view!!.findViewById<RecyclerView>(R.id.problemSubjectLayout).layoutManager = LinearLayoutManager(context)

        // Without help content (newInstance takes null) the generic list is shown.
        val helpContent = arguments?.get(ArgHelpContent) as HelpContent?
        var problemSubject = resources.getStringArray(R.array.problemSubject)
        // Matched by exact, case-sensitive name; any other name, or no help content, keeps the
        // generic problemSubject array.
        when (helpContent?.name){
            "Pay as you go" -> problemSubject = resources.getStringArray(R.array.problemSubjectPayAsYouGo)
            "Extra support" -> problemSubject = resources.getStringArray(R.array.problemSubjectExtraSupport)
            "Smart meters" -> problemSubject = resources.getStringArray(R.array.problemSubjectSmartMeters)
            "Smart PAYG" -> problemSubject = resources.getStringArray(R.array.problemSubjectSmartPayAsYouGo)
            "Moving home" -> problemSubject = resources.getStringArray(R.array.problemSubjectMovingHome)
            "Payments" -> problemSubject = resources.getStringArray(R.array.problemSubjectPayments)
            "Billing" -> problemSubject = resources.getStringArray(R.array.problemSubjectBilling)
            "Meter readings" -> problemSubject = resources.getStringArray(R.array.problemSubjectMeterReadings)
        }
        this.view!!.findViewById<RecyclerView>(R.id.problemSubjectLayout).adapter =
                ProblemSubjectAdapter(
                        content = problemSubject,
                        title = getString(R.string.nature_of_problem),
                        problemSubjectDelegate = this@ProblemSubjectFragment
                )
    }

    override fun contentClicked(subjectItem: String) {
        analytics.trackEvent(AnalyticsEvent.Help.TopicSelected(subjectItem))
        // Skipped when the fragment has no activity, though the analytics event above is still
        // tracked.
        activity?.let {
            coordinator.showReportProblemMessage(it, subjectItem)
        }
    }
}
