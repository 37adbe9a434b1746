package com.solmenix.cxr.yourprofile

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewRootImpl
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.yourprofile.main.YourProfileFragment
import org.junit.Assert.assertTrue

abstract class ProfileTest : AppTest() {

    /** Logs in, opens the More tab and its "Your profile" row, and waits for the rows. */
    fun openYourProfile(email: String = "alex.morgan@example.com", password: String = "password1"): FragmentActivity {
        val activity = startLoggedIn(email, password)
        waitFor { activity.textShown("More") }
        activity.tapText("More")
        waitFor { activity.textShown("Your profile") }
        activity.tapText("Your profile")
        waitFor { activity.visibleFragment() is YourProfileFragment && activity.textShown("Account holder name:") }
        return activity
    }

    /** Scrolls the profile list to its end, where the password and billing address rows are. */
    fun FragmentActivity.scrollProfileToEnd() {
        val list = screenView<RecyclerView>(R.id.yourProfileRecyclerView)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor { textShown("Billing address") }
    }

    /** Scrolls the profile list to its top and drags it down, as a finger pulls to refresh. */
    fun FragmentActivity.pullToRefresh() {
        screenView<RecyclerView>(R.id.yourProfileRecyclerView).scrollToPosition(0)
        waitFor { !screenView<RecyclerView>(R.id.yourProfileRecyclerView).canScrollVertically(-1) }
        val layout = screenView<SwipeRefreshLayout>(R.id.swipeRefresh)
        val x = layout.width / 2f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = layout.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, 10f)
        (1..20).forEach { send(MotionEvent.ACTION_MOVE, 10f + it * 40f) }
        send(MotionEvent.ACTION_UP, 810f)
        // The spinner starts the refresh when its view animation ends, which needs frames drawn on a
        // screen: Robolectric draws none, so the listener is told here, as that animation would.
        assertTrue("pull did not start refreshing", layout.isRefreshing)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    fun FragmentActivity.texts(): List<String> =
        visibleFragment()?.view?.let { textsIn(it) }.orEmpty()

    fun FragmentActivity.textShown(text: String) = texts().contains(text)

    /** Taps the nearest tappable view around the shown text. */
    fun FragmentActivity.tapText(text: String) {
        var view: View? = visibleFragment()?.view?.let { findText(it, text) }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertTrue("no tappable \"$text\" in ${texts()}", view?.performClick() == true)
    }

    /** The dialog the visible screen shows, if any. */
    fun FragmentActivity.dialog(): SolmenixDialog? =
        visibleFragment()?.childFragmentManager?.findFragmentByTag(SolmenixDialog.tag) as? SolmenixDialog

    fun SolmenixDialog.title(): String = requireView().findViewById<TextView>(R.id.titleTextView).text.toString()

    fun SolmenixDialog.message(): String = requireView().findViewById<TextView>(R.id.detailTextView).text.toString()

    fun SolmenixDialog.tapPrimary() {
        assertTrue(requireView().findViewById<SolmenixButton>(R.id.primaryButton).button.performClick())
    }

    /**
     * Tells a dialog's window it is visible, as the window manager does for a shown window:
     * Robolectric leaves windows hidden to the app, and Lottie animations play only when visible.
     */
    fun DialogFragment.windowShown() = (requireDialog().window!!.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)

    fun Fragment.textOf(id: Int): String = requireView().findViewById<TextView>(id).text.toString()

    private fun textsIn(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { textsIn(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun findText(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
