/*
 * Displays one `HelpContent`, which must be supplied through `newInstance`. `onCreate` copies the
 * argument into the view model and rejects a fragment without it. The list adapter is then built
 * from the view model's sections and icon URL, with this fragment as the click delegate. Subject
 * and send-message clicks record an analytics event and then navigate through the coordinator.
 */
package com.solmenix.cxr.help.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.HelpSubject
import com.solmenix.cxr.utils.NewInstanceFragmentException
import kotlinx.android.synthetic.main.fragment_help_content.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class HelpContentFragment : Fragment(), HelpContentAdapter.HelpContentDelegate {

    /**
     * Resolved from Koin on first use, not at construction.
     */
    private val coordinator: MainCoordinator by lazy {
        getKoin().get<MainCoordinator>()
    }

    private val analytics: AppAnalytics by lazy {
        getKoin().get<AppAnalytics>()
    }

    private val helpContentViewModel: HelpContentViewModel by lazy {
        getViewModel<HelpContentViewModel>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the fragment was created without `newInstance` arguments.
        helpContentViewModel.helpContent = arguments?.getSerializable(ArgHelpContent) as? HelpContent
            ?: throw NewInstanceFragmentException()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_help_content, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        helpTopicRecyclerView.layoutManager = LinearLayoutManager(context)
        // Passing `this` also lets the adapter read this fragment's arguments to decide whether to
        // show the message bar.
        helpTopicRecyclerView.adapter = HelpContentAdapter(helpContentViewModel.getSections(), helpContentViewModel.getIconUrl(), this)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so the title is restored after returning from a subject
        // screen.
        appBar.setTitle(helpContentViewModel.getTitleText())
    }

    override fun onSubjectClicked(subject: HelpSubject) {
        // Clicks arriving while detached from an activity are dropped.
        val activity = activity ?: return
        // Subjects with a null or empty URL do nothing, and no analytics event is sent for them.
        if (!subject.url.isNullOrEmpty()) {
            analytics.trackEvent(
                AnalyticsEvent.Help.SelectArticle(subject.name, helpContentViewModel.getTitleText())
            )
            coordinator.showHelpSubject(activity, subject)
        }
    }

    override fun onSendMessageClicked() {
        // The argument is guaranteed by the check in `onCreate`.
        val helpContent = arguments?.get("helpContent") as HelpContent
        // The event is tracked before the activity check, so it is recorded even when no
        // navigation follows.
        analytics.trackEvent(AnalyticsEvent.Help.SubmitReportProblem(helpContent.name))
        val activity = activity ?: return
        coordinator.showReportProblemSubjects(activity, helpContent)
    }

    companion object {

        /**
         * Must match the `"helpContent"` key read in `onSendMessageClicked` and by the adapter.
         */
        private const val ArgHelpContent = "helpContent"

        const val Tag: String = "HelpContentFragment"

        fun newInstance(helpContent: HelpContent): HelpContentFragment {
            val fragment = HelpContentFragment()
            val bundle = Bundle()
            bundle.putSerializable(ArgHelpContent, helpContent)
            fragment.arguments = bundle
            return fragment
        }
    }
}
