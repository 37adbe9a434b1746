package com.solmenix.cxr.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Texts of the shown TextViews (buttons included) under this view, in layout order. */
fun View.shownTexts(): List<String> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
    else -> emptyList()
}

/** The first shown view under this one whose text is [text]. */
fun View.shownViewWithText(text: String): View? = when {
    !isShown -> null
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).shownViewWithText(text) }
    else -> null
}

/** Taps the first shown view with this text, on itself or on the nearest parent that takes taps. */
fun View.tapText(text: String) {
    var view: View = checkNotNull(shownViewWithText(text)) { "no shown \"$text\" in ${shownTexts()}" }
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
}

/** A browser on the device, so the app's checks for an app that opens web links pass. */
fun Context.installBrowser() {
    val browser = ComponentName("com.example.browser", "com.example.browser.BrowserActivity")
    shadowOf(packageManager).addActivityIfNotPresent(browser)
    shadowOf(packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("http")
        addDataScheme("https")
    })
}
