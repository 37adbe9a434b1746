/*
 * Hides the soft keyboard from the window of the focused view; does nothing when no view has
 * focus.
 */
package com.solmenix.cxr.common

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    currentFocus?.let {
        imm?.hideSoftInputFromWindow(it.windowToken, 0)
    }
}
