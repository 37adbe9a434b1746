package com.solmenix.cxr.login

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.landing.LandingFragment
import com.solmenix.cxr.login.main.LoginFragment
import com.solmenix.cxr.utils.SolmenixDialog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.backend.StandInServer

/** The app's dialog on screen, from any fragment manager of the activity. */
fun FragmentActivity.shownDialog(): SolmenixDialog? = supportFragmentManager.dialogs().lastOrNull()

private fun FragmentManager.dialogs(): List<SolmenixDialog> = fragments.flatMap {
    listOfNotNull((it as? SolmenixDialog)?.takeIf { dialog -> dialog.isAdded && !dialog.isRemoving }) +
        it.childFragmentManager.dialogs()
}

val SolmenixDialog.titleText: String get() = requireView().findViewById<TextView>(R.id.titleTextView).text.toString()

val SolmenixDialog.messageText: String get() = requireView().findViewById<TextView>(R.id.detailTextView).text.toString()

fun SolmenixDialog.tapPrimary() = requireView().findViewById<View>(R.id.primaryButton).findViewById<View>(R.id.button).performClick()

/** Opens a link as the system does: InitialActivity started with an ACTION_VIEW intent. */
fun startAppWithLink(link: String): InitialActivity =
    Robolectric.buildActivity(InitialActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

fun userPreferences(): UserPreferences = GlobalContext.get().koin.get()

/** Calls the stand-in server directly, as another client would; returns the HTTP status. */
fun StandInServer.send(method: String, path: String, json: String, token: String? = null): Int {
    val request = Request.Builder()
        .url(baseUrl + path.removePrefix("/"))
        .method(method, json.toRequestBody("application/json".toMediaType()))
        .apply { token?.let { header("Authorization", it) } }
        .build()
    return OkHttpClient().newCall(request).execute().use { it.code }
}

/** Runs what the main looper has queued, e.g. the values view models post while the user types. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Lays the list out at a phone's size, so that its rows exist, and returns them. */
fun RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 6000)
    return (0 until childCount).map { getChildAt(it) }
}

/** Opens the log-in form from the landing screen of a launched app. */
fun AppTest.openLogIn(activity: InitialActivity = startApp()): InitialActivity {
    waitFor { activity.visibleFragment() is LandingFragment }
    activity.tap(R.id.loginButton)
    waitFor { activity.visibleFragment() is LoginFragment }
    return activity
}

/** Launches the app (or takes a launched one) and submits the log-in form, without waiting for what follows. */
fun AppTest.submitLogIn(
    email: String = "alex.morgan@example.com",
    password: String = "password1",
    activity: InitialActivity = startApp()
): InitialActivity {
    openLogIn(activity)
    activity.type(R.id.emailEditText, email)
    activity.type(R.id.passwordEditText, password)
    activity.tap(R.id.loginButton)
    return activity
}
