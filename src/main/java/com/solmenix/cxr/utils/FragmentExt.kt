/*
 * Fragment versions of the dialog helpers, plus code that shows and hides a connection-error panel
 * inside the fragment's own layout. Dialogs go on childFragmentManager, so they belong to the
 * fragment, not to its activity. The resource-based overload turns string IDs into text and then
 * hands off to the String overload.
 */
package com.solmenix.cxr.utils

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.solmenix.cxr.R

/**
 * Only title and message are set here; showConnectionError reads these two IDs for its panel text.
 */
private val networkErrorDialogValues = SolmenixDialog.DialogValues(
    title = R.string.unable_to_connect,
    message = R.string.unable_to_connect_message
)

/**
 * The default listener is an empty object, which compiles only if every interface method has a
 * default body, so callers may omit it.
 */
fun Fragment.showSolmenixDialog(
    values: SolmenixDialog.DialogValues,
    listener: SolmenixDialog.SolmenixDialogListener = object :
        SolmenixDialog.SolmenixDialogListener {},
) {
    this.showSolmenixDialog(
        title = getString(values.title),
        message = getString(values.message),
        useAutoLinks = values.usesAutoLinks,
        primaryCTA = getString(values.primaryCTA ?: R.string.ok),
        secondaryCTA = values.secondaryCTA?.run { getString(this) },
        lottieResId = values.lottieResId,
        loopLottieAnim = values.loopLottieAnim,
        imageResId = values.imageResId,
        listener = listener
    )
}

fun Fragment.showSolmenixDialog(
    title: String,
    message: String?,
    useAutoLinks: Boolean = false,
    primaryCTA: String,
    secondaryCTA: String? = null,
    lottieResId: Int = 0,
    loopLottieAnim: Boolean = false,
    imageResId: Int = 0,
    listener: SolmenixDialog.SolmenixDialogListener = object :
        SolmenixDialog.SolmenixDialogListener {},
) {
    val dialog = SolmenixDialog.newInstance(
        title,
        message,
        useAutoLinks,
        primaryCTA,
        secondaryCTA,
        lottieResId,
        loopLottieAnim,
        imageResId,
        listener
    )
    dialog.show(this.childFragmentManager, SolmenixDialog.tag)
}

/**
 * requireView throws if the fragment has no view yet, so call this only between view creation and
 * destruction. The layout must contain all four IDs looked up below.
 */
fun Fragment.showConnectionError() {
    requireView().findViewById<ConstraintLayout>(R.id.connectionError).apply {
        visibility = View.VISIBLE
    }
    requireView().findViewById<TextView>(R.id.connectionErrorTitleTextView).apply {
        text = getString(networkErrorDialogValues.title)
    }
    requireView().findViewById<TextView>(R.id.connectionErrorMessageTextView).apply {
        text = getString(networkErrorDialogValues.message)
    }
    requireView().findViewById<Button>(R.id.connectionErrorTryAgainButton).apply {
        text = getString(R.string.try_again)
    }
}

fun Fragment.hideConnectionError() {
    // GONE, not INVISIBLE, so the hidden panel also gives up its layout space.
    requireView().findViewById<ConstraintLayout>(R.id.connectionError).apply {
        visibility = View.GONE
    }
}

fun Fragment.showLottieDialog(
    lottieResId: Int, message: String,
    listener: FullScreenLottieDialogListener
) {
    FullScreenLottieDialog.newInstance(lottieResId, message, listener).show(
        this.childFragmentManager, "FullScreenLottieDialog"
    )
}
