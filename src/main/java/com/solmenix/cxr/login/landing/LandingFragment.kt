/*
 * Shows the login landing screen: it inflates its layout, underlines the switch-now text, sends
 * three taps to the injected login coordinator and plays a looping background video from a raw
 * resource. onViewCreated runs these steps in order. The player handed back once the video is
 * prepared is kept in mediaPlayer so that onDetach can release it. If playback fails, the video
 * view is hidden.
 */
package com.solmenix.cxr.login.landing

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.utils.underlineText
import com.yqritc.scalablevideoview.ScalableVideoView
import org.koin.android.ext.android.inject

class LandingFragment : Fragment() {
    companion object {
        val tag: String
            get() {
                return Tag
            }

        /**
         * The public tag getter reads this private variable, so both always report the same value.
         */
        private var Tag = "LandingFragment"
        fun newInstance(): LandingFragment {
            return LandingFragment()
        }
    }

    private val coordinator by inject<LoginCoordinator>()
    private val analytics by inject<AppAnalytics>()

    /**
     * Stays null until the prepareAsync callback runs, so onDetach's safe call skips the release
     * when preparation never finished.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_landing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.switchNowTextView).underlineText()
        addOnClickListeners()
        playVideo()
    }

    override fun onDetach() {
        super.onDetach()
        mediaPlayer?.release()
    }

    /**************************** Helper Methods ********************************/

    private fun addOnClickListeners() {
        requireView().findViewById<Button>(R.id.loginButton).setOnClickListener {
            goToLogin()
        }
        requireView().findViewById<Button>(R.id.registerNowButton).setOnClickListener {
            // The event is tracked before the activity check, so it is recorded even when no
            // activity is attached and nothing opens.
            analytics.trackEvent(AnalyticsEvent.Registration.RegisterNow())
            // activity is null while the fragment is detached, and the tap is then ignored.
            activity?.let {
                coordinator.showRegistration(it)
            }
        }
        requireView().findViewById<TextView>(R.id.switchNowTextView).setOnClickListener {
            activity?.let {
                coordinator.openSwitchUrl(it)
            }
        }
    }

    private fun goToLogin() {
        activity?.let {
            coordinator.showLogin(it)
        }
    }

    private fun playVideo() {
        // The context is only checked so that the video is set up while the fragment is attached;
        // its value is unused.
        context?.let { _ ->
            requireView().findViewById<ScalableVideoView>(R.id.videoView).setRawData(R.raw.landing_background)
            requireView().findViewById<ScalableVideoView>(R.id.videoView).setLooping(true)
            // On any playback error the view is removed from layout, and returning true marks the
            // error as handled.
            requireView().findViewById<ScalableVideoView>(R.id.videoView)
                .setOnErrorListener { _, _, _ ->
                    requireView().findViewById<ScalableVideoView>(R.id.videoView).visibility = View.GONE
                    true
                }
            // Preparation is asynchronous, so playback starts only in this callback.
            requireView().findViewById<ScalableVideoView>(R.id.videoView).prepareAsync { mp ->
                mediaPlayer = mp
                requireView().findViewById<ScalableVideoView>(R.id.videoView)?.start()
            }
        }
    }
}
