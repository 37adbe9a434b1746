/*
 * Shows a failure screen whose animation, title and message come from TaskFailureViewModel, based
 * on the FailureType stored in the arguments. The try-again button and the back press share one
 * path that pops the back stack. If a pop-to tag was given, the stack is popped to that entry and
 * the fragment under that tag is told to retry when it implements TaskFailureFragmentListener.
 * Otherwise only one entry is popped. Build instances through newInstance so the arguments exist.
 */
package com.solmenix.cxr.presentation.taskfailure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.solmenix.cxr.R
import com.solmenix.cxr.initial.InitialActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class TaskFailureFragment : Fragment(), InitialActivity.ActivityBackButtonBehaviourListener {
    private val taskFailureViewModel by viewModel<TaskFailureViewModel>()

    companion object {
        const val Tag = "TaskFailureFragment"

        const val FAILURE_TYPE = "failure_type"
        const val POP_TO_TAG = "pop_to_tag"

        // A null popToTag makes the back press pop only the top entry.
        fun newInstance(failureType: TaskFailureViewModel.FailureType, popToTag: String?): TaskFailureFragment {
            return TaskFailureFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(FAILURE_TYPE, failureType)
                    putString(POP_TO_TAG, popToTag)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.task_failure_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.tryAgainButton).setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // The type is read again on each resume. If the argument is missing, it falls back to
        // GENERIC.
        taskFailureViewModel.failure =
            arguments?.getParcelable(FAILURE_TYPE) ?: TaskFailureViewModel.FailureType.GENERIC
        requireView().findViewById<LottieAnimationView>(R.id.lottieAnimationView)
            .setAnimation(taskFailureViewModel.imageResource())
        requireView().findViewById<LottieAnimationView>(R.id.lottieAnimationView).playAnimation()
        // NETWORK loops the animation with no end, while GENERIC plays it once (a repeat count of
        // 0).
        requireView().findViewById<LottieAnimationView>(R.id.lottieAnimationView).repeatCount =
            if (taskFailureViewModel.shouldRepeatAnimation()) {
                LottieDrawable.INFINITE
            } else {
                0
            }
        requireView().findViewById<TextView>(R.id.titleTextView).text = taskFailureViewModel.title()
        requireView().findViewById<TextView>(R.id.detailTextView).text = taskFailureViewModel.message()
    }

    override fun onBackPressed(): Boolean {
        val popToTag = arguments?.getString(POP_TO_TAG)
        activity?.let { activity ->
            if (popToTag != null) {
                // The same string is used as the fragment tag and as the back stack entry name.
                // The fragment is looked up before popping. With flags 0, only the entries above
                // the named one are removed, so the named fragment stays and then receives the
                // retry call.
                val popToFragment = activity.supportFragmentManager.findFragmentByTag(popToTag)
                activity.supportFragmentManager.popBackStackImmediate(popToTag, 0)
                (popToFragment as? TaskFailureFragmentListener)?.onTaskFailureRetry()
            } else {
                activity.supportFragmentManager.popBackStackImmediate()
            }
        }

        // Reports the press as handled in every case, even when there is no activity.
        return true
    }
}
