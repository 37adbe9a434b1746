package com.solmenix.cxr.utils

import android.view.inputmethod.EditorInfo
import android.widget.EditText

fun EditText.customSoftKeyboardAction(action: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        when (actionId) {
            // Returning true consumes Go and Search. Other actions return false so default
            // handling still runs.
            EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH -> {
                // Invoke the custom action
                action.invoke()

                true
            }

            else -> false // Return false for other action IDs
        }
    }
}
