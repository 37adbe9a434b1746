/*
 * Holds the address and two flags for the check-your-email screen and builds that screen's text
 * from application string resources. The fragment assigns the fields first and then calls the two
 * text builders.
 */
package com.solmenix.cxr.login.email.check

import android.app.Application
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.lifecycle.AndroidViewModel
import com.solmenix.cxr.R

class CheckYourEmailViewModel(
    application: Application
) : AndroidViewModel(application) {

    var email: String = ""
    var tryAgain: Boolean = false
    var backToLogin: Boolean = true

    fun emailSentText(): SpannableStringBuilder {
        val context = getApplication<Application>()
        return SpannableStringBuilder()
            .append(context.getString(R.string.send_an_email_to))
            .append("\n")
            .apply {
                val boldSpannableStyle = StyleSpan(Typeface.BOLD)
                val emailStartIndex = this.length
                val emailEndIndex = emailStartIndex + email.length
                append(email)
                setSpan(
                    boldSpannableStyle,
                    emailStartIndex,
                    emailEndIndex,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
    }

    fun emailNoticeInstructionsText(): String {
        val context = getApplication<Application>()
        // When tryAgain is true, this picks the try-again text. Otherwise it picks the contact-us
        // text, whose links the fragment makes clickable.
        return if (tryAgain) {
            context.getString(R.string.if_email_not_received_try_again)
        } else {
            context.getString(R.string.if_email_not_received_contact_us)
        }
    }
}
