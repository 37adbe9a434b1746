/*
 * Hosts the app's fragments in a single activity. Incoming view intents that carry data go to the
 * main coordinator as deep links. The back button is resolved against the visible fragment and the
 * back stack. A bottom "no connection" banner follows local "Connection" broadcasts, whose
 * receiver is registered only between onResume and onPause. While the banner is shown, fragment
 * lifecycle callbacks move it above the main fragment's bottom bar each time a fragment resumes.
 * Its reload button goes to a reloadable fragment when one is found and otherwise asks the network
 * manager to test the connection.
 */
package com.solmenix.cxr.initial

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewPropertyAnimator
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.appboy.ui.inappmessage.AppboyInAppMessageManager
import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.login.landing.LandingFragment
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.TabBarItemType
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.preload.PreloadFragment
import com.solmenix.cxr.presentation.inappmessage.HtmlInAppMessageActionListener
import com.solmenix.cxr.utils.ConnectionBroadcastReceiver
import com.solmenix.cxr.utils.CustomFragmentNavigation
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.findVisibleFragment
import com.solmenix.cxr.utils.getStack
import com.solmenix.cxr.views.NoConnectionView
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import timber.log.Timber

class InitialActivity : AppCompatActivity(), ConnectionBroadcastReceiver.Listener {

    val networkManager: NetworkManager by inject()
    /**
     * Created on first show and then kept for reuse; hiding only detaches it from the container.
     */
    private var noConnectionView: NoConnectionView? = null
    /**
     * Kept so a new show can cancel a fade still running before starting its own.
     */
    private var noConnectionViewAnimator: ViewPropertyAnimator? = null
    /**
     * The bottom bar can appear or disappear as fragments change, so the banner's margin is
     * recomputed on every fragment resume.
     */
    private val fragmentLifecycle = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            super.onFragmentResumed(fm, f)
            updateNoConnectionPosition()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // change theme to the main app theme
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_initial)

        SolmenixApplication.instance.startUI(this)

        // Covers the launch intent; onNewIntent covers intents delivered to the running activity.
        handleIntent(intent)

        AppboyInAppMessageManager.getInstance().setCustomHtmlInAppMessageActionListener(HtmlInAppMessageActionListener(this))
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("Connection")
        // Paired with the unregister in onPause, so connection changes are only acted on while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionListener, filter)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionListener)
    }
    override fun isConnected(isConnected: Boolean) {
        showNoConnectionView(!isConnected)
    }
    /**
     * ensure activity obtains intents after launch
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * handle intent, sending deeplink/applink action to coordinator
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            val data = intent.data

            // Only ACTION_VIEW intents with a non-null data Uri are routed; any other intent is
            // ignored.
            if (Intent.ACTION_VIEW == action && data != null) {
                Timber.d("Opened from App Link: $data")
                handleDeepLink(data)
            }
        }
    }

    private fun handleDeepLink(uri: Uri) {
        mainCoordinator().handleDeepLink(this, uri)
    }

    override fun onBackPressed() {
        // Get the current visible fragment.
        val fragmentManager = supportFragmentManager
        val currentFragment = fragmentManager.findVisibleFragment()
        var handledByFragment = false

        if (currentFragment is ActivityBackButtonBehaviourListener) {
            // A visible fragment has been found.
            // This sets the boolean returned from the fragment (indicating whether the back button has been handled) to the handledByFragment variable.
            handledByFragment = currentFragment.onBackPressed()
        }
        // Order matters: the fragment's own handling wins, then the custom tags, then disabled
        // tags, then the back stack search.
        if (handledByFragment) {
            // Don't propagate the back button event as it has been handled by the fragment
            return
        } else if (currentFragment != null && customBackBehaviourFragments.contains(currentFragment.tag)) {
            // Define what happens here for Landing, Home, Payment Receipt and Main fragment.
            // Suggest just minimising the app, as they have no further back button behaviour required.
            when (currentFragment.tag) {
                "PaymentReceiptFragment" -> {
                    // Navigate to home page
                    currentFragment.activity?.let {
                        mainCoordinator().selectTab(it, TabBarItemType.HOME)
                        // With flags 0, entries above the main fragment's entry are popped but
                        // that entry stays, so the main screen shows on the home tab.
                        it.supportFragmentManager.popBackStack(MainFragment.tag, 0)
                    }
                }
                else -> {
                    // Send application to the background
                    moveTaskToBack(true)
                }
            }
        } else if (disableBackFragments.contains(currentFragment?.tag ?: "")) {
            // do nothing, ie. disable it
            return
        } else {
            // Attempt to find an appropriate fragment to navigate back to.
            val stack = fragmentManager.getStack()
            // Drops the top entry, the current screen, and checks the rest newest first; for a
            // stack [A, B, C] it checks B, then A.
            val entriesToCheck = stack.subList(0, stack.size - 1).asReversed()
            // An entry qualifies if its fragment still exists and, when it implements
            // CustomFragmentNavigation, agrees to be returned to.
            val backStackEntry = entriesToCheck.find { entry ->
                val fragment = fragmentManager.findFragmentByTag(entry.name)
                if (fragment is CustomFragmentNavigation) {
                    fragment.shouldNavigateTo()
                } else {
                    fragment != null
                }
            }

            if (backStackEntry != null) {
                // Pops every entry above the chosen one; choosing B from [A, B, C] pops only C and
                // leaves B on top.
                fragmentManager.popBackStackImmediate(backStackEntry.id, 0)
            } else {
                // No relevant fragment was found.
                // Will show default back behaviour.
                super.onBackPressed()
            }
        }

    }

    private fun showNoConnectionView(show: Boolean) {
        if (show) {
            // If it doesn't already exist, create a new instance of no connection view.
            if (noConnectionView == null) {
                noConnectionView = NoConnectionView(this).apply {
                    listener = object : NoConnectionView.Listener {
                        override fun reloadClicked() {
                            reloadFromNoConnection()
                        }

                        override fun dismissed() {
                            val layout = this@InitialActivity.findViewById<CoordinatorLayout>(R.id.overall_container)
                            // Removes the banner at once without a fade; the instance stays in
                            // noConnectionView for the next show.
                            layout.removeView(noConnectionView)
                        }
                    }
                }
            }

            // Cancelling a pending fade-out also stops its end action, so the banner is not
            // removed just after being shown again.
            noConnectionViewAnimator?.cancel()
            noConnectionView?.let {
                // Added only when detached, starting fully transparent so the fade below runs from
                // invisible to visible.
                if (it.parent == null) {
                    it.alpha = 0f
                    val layout = findViewById<CoordinatorLayout>(R.id.overall_container)
                    layout.addView(it)
                    // Must follow addView, because positioning casts the banner's layoutParams to
                    // CoordinatorLayout.LayoutParams, which it only has once inside the container.
                    updateNoConnectionPosition()
                }

                it.reset()
                noConnectionViewAnimator = it.animate().alpha(1f).setDuration(500L)
                noConnectionViewAnimator?.start()
            }

            // Unregistering first keeps repeated shows from registering the callbacks twice; true
            // also covers nested child fragments.
            supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycle)
            supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycle, true)
        } else {
            noConnectionView?.let {
                // Fades out over 500 ms and only then detaches the banner from the container.
                noConnectionViewAnimator = it.animate().alpha(0f).setDuration(500L).withEndAction {
                    val layout = findViewById<CoordinatorLayout>(R.id.overall_container)
                    layout.removeView(noConnectionView)
                }
                noConnectionViewAnimator?.start()
            }
            // Once hidden, the banner no longer needs repositioning on fragment resumes.
            supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycle)
        }
    }

    private fun updateNoConnectionPosition() {
        val mainFragment = supportFragmentManager.findFragmentByTag(MainFragment.tag) as? MainFragment
        // Stays 0 when the main fragment is absent or not added, or when it reports no bar height,
        // so the banner then sits on the screen's bottom edge.
        var bottomMargin = 0
        if (mainFragment != null && mainFragment.isAdded) {
            bottomMargin = mainFragment.getBottomBarHeight() ?: 0
        }

        noConnectionView?.let {
            // Full width, own height, anchored to the bottom and lifted by the bar height; a 56 px
            // bar gives a 56 px bottom margin.
            it.layoutParams = (it.layoutParams as CoordinatorLayout.LayoutParams).apply {
                width = CoordinatorLayout.LayoutParams.MATCH_PARENT
                height = CoordinatorLayout.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM
                this.bottomMargin = bottomMargin
            }
        }
    }

    /**
     * This activity is the listener that receives the broadcast connection state through
     * isConnected.
     */
    private val connectionListener = ConnectionBroadcastReceiver(this)

    private fun reloadFromNoConnection() {
        val reloadableFragment = getReloadableFragment()
        if (reloadableFragment != null) {
            // The fragment decides how to reload its own content.
            reloadableFragment.reloadRequested()
        } else {
            // With no reloadable fragment, a fresh connection test is asked for instead.
            networkManager.testConnection()
        }
    }

    private fun getReloadableFragment(): ReloadableFragment? {
        val mainFragment = supportFragmentManager.findFragmentByTag(MainFragment.tag) as? MainFragment
        return if (mainFragment != null && mainFragment.isAdded) {
            // With the main fragment added, its active child tab is the candidate.
            mainFragment.activeFragment as? ReloadableFragment
        } else {
            // Otherwise the candidate is the last fragment in the manager's list, used only if it
            // implements ReloadableFragment.
            supportFragmentManager.fragments.last() as? ReloadableFragment
        }
    }

    /**
     * Looked up from Koin's root scope each time it is called.
     */
    private fun mainCoordinator() = getKoin().rootScope.get<MainCoordinator>()

    /**
     * Lets the visible fragment handle back first; returning true stops all further back handling
     * in the activity.
     */
    interface ActivityBackButtonBehaviourListener {
        /**
         * This is triggered when the back button within InitialActivity is pressed.
         * @return boolean, datatype returned to indicate whether the back button has been handled by the visible fragment.
         */
        fun onBackPressed(): Boolean
    }

    companion object {
        /**
         * Back presses while one of these tags is visible are ignored.
         */
        private val disableBackFragments = arrayListOf(PreloadFragment.tag)
        /**
         * Matched by tag string, so these fragments must be added with exactly these tags for the
         * special back handling to apply.
         */
        private val customBackBehaviourFragments = listOf(LandingFragment.tag, "HomeFragment", "PaymentReceiptFragment", MainFragment.tag)
    }
}
