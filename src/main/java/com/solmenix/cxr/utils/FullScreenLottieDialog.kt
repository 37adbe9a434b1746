/*
 * Shows a full-screen dialog with no title and a transparent background, which plays a Lottie
 * animation from a resource ID and shows a message. newInstance puts the resource ID and message
 * into the fragment arguments, and onCreate reads them back. onViewCreated binds both views,
 * attaches an end listener and starts playback. When the animation ends, a main-thread handler
 * waits COMPLETION_DELAY, then notifies the listener and dismisses the dialog. onDestroyView
 * clears any pending callback. The listener is a plain field and is not stored in the arguments,
 * so a fragment recreated by the system has a null listener and only dismisses itself.
 */
package com.solmenix.cxr.utils

import android.animation.Animator
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.R

class FullScreenLottieDialog : DialogFragment() {

    companion object {
        const val Tag = "FullScreenLottieDialog"

        private const val EXTRA_LOTTIE_RES_ID = "lottieResId"
        private const val EXTRA_MESSAGE = "message"
        /**
         * Milliseconds between the animation ending and the listener call plus dismissal, so the
         * final frame stays visible for 1.2 seconds.
         */
        private const val COMPLETION_DELAY = 1200L

        fun newInstance(
            lottieResId: Int,
            message: String,
            listener: FullScreenLottieDialogListener
        ): FullScreenLottieDialog {
            val dialog = FullScreenLottieDialog()
            val args = Bundle().apply {
                putInt(EXTRA_LOTTIE_RES_ID, lottieResId)
                putString(EXTRA_MESSAGE, message)
            }
            dialog.arguments = args
            dialog.listener = listener
            return dialog
        }
    }

    private var lottieResId: Int = 0
    private lateinit var message: String

    var listener: FullScreenLottieDialogListener? = null

    private val completionHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 for a missing key, so this throws only when the arguments bundle itself
        // is null.
        lottieResId = arguments?.getInt(EXTRA_LOTTIE_RES_ID) ?: throw NewInstanceFragmentException()
        // Throws if the fragment was built without newInstance, because the message would then be
        // missing.
        message = arguments?.getString(EXTRA_MESSAGE) ?: throw NewInstanceFragmentException()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // requestFeature must run before the dialog gets its content, which is why it happens
            // here and not in onCreateView.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_full_screen_lottie, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to fill the screen, replacing its default size, on every
        // start.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    override fun onDestroyView() {
        // Drops a pending completion callback so neither the listener nor dismissal runs after the
        // view is gone.
        completionHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LottieAnimationView>(R.id.lottieAnimationView)
            .setAnimation(lottieResId)

        requireView().findViewById<TextView>(R.id.messageTextView).apply {
            text = message
        }

        requireView().findViewById<LottieAnimationView>(R.id.lottieAnimationView).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                completionHandler.postDelayed({
                    listener?.onAnimationComplete()
                    // Allows state loss because the delayed callback can run after the host has
                    // saved its state.
                    dismissAllowingStateLoss()
                }, COMPLETION_DELAY)
            }
        })

        // Playback starts only after the end listener is attached, so the end event is always
        // seen.
        requireView().findViewById<LottieAnimationView>(R.id.lottieAnimationView).playAnimation()
    }
}
