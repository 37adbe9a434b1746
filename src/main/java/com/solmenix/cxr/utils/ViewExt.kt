/*
 * View helpers that hide the soft keyboard for the view's window and map a boolean to a
 * visibility, either VISIBLE or a given hidden state that defaults to GONE.
 */
package com.solmenix.cxr.utils

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager

fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
}

fun View.setVisibility(isVisible: Boolean, hiddenState: Int = View.GONE) {
    this.visibility = when (isVisible) {
        true -> View.VISIBLE
        false -> hiddenState
    }
}
