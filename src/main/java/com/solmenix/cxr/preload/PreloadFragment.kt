/*
 * Shows the preload layout, starts account loading when the fragment is created and hands the
 * outcome to the LoginCoordinator. Once the view exists, it observes two view model streams:
 * loaded data pauses the spinner and reports completion, while an error is passed to the
 * coordinator. A retry from the task-failure screen runs the same load again.
 */
package com.solmenix.cxr.preload

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.R
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.presentation.taskfailure.TaskFailureFragmentListener
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Preload screen with a spinner, shown while account data is loaded
 * by the [PreloadViewModel].
 */
class PreloadFragment : Fragment(),
    TaskFailureFragmentListener {

    companion object {
        fun newInstance(): PreloadFragment {

            return PreloadFragment()
        }

        val tag = "PreloadFragment"
    }

    private val coordinator: LoginCoordinator by inject()

    val preloadViewModel: PreloadViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loading starts here rather than in onViewCreated, so rebuilding only the view does not
        // trigger another load.
        preloadViewModel.loadData(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_preloading, container, false)



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
    }

    /**
     * Observe events from our view model.
     */
    private fun observeViewModel() {
        // Using viewLifecycleOwner ends the subscriptions with the view, so a rebuilt view does
        // not stack duplicate observers.
        preloadViewModel.dataLoaded.observe(viewLifecycleOwner, Observer { data ->
            activity?.let { activity ->
                (activity.findViewById<LottieAnimationView>(R.id.preloadSpinner)).pauseAnimation()
                coordinator.preloadFinished(activity, data)
            }
        })

        preloadViewModel.dataError.observe(viewLifecycleOwner, Observer { e ->
            e?.let {
                activity?.let { activity ->
                    coordinator.showPreloadError(it, activity)
                }
            }
        })


    }

    override fun onTaskFailureRetry() {
        // Results arrive through the observers registered in observeViewModel.
        preloadViewModel.loadData(context)
    }

}
