package com.solmenix.cxr.payments.makeapayment

import android.text.InputFilter
import android.text.Spanned

class CurrencyInputFilter : InputFilter {
  override fun filter(
    source: CharSequence,
    start: Int,
    end: Int,
    dest: Spanned?,
    dstart: Int,
    dend: Int
  ): CharSequence? {
    // Rebuilds the field as it would read after the edit, so the checks below see the whole value
    // and not just the typed characters.
    val newText = dest?.subSequence(0, dstart).toString() +
      source +
      dest?.subSequence(dend, dest.length).toString()

    // Check if the new text is a valid non-negative number and does not have more than 2 decimal places
    newText.toDoubleOrNull()?.let {
      if (it < 0 || (newText.contains(".") && newText.substringAfter(".").length > 2)) {
        return ""
      } else {
        return null
      }
    }

    // A result that doesn't parse, such as a lone ".", drops the edit by returning empty text;
    // null keeps it as typed.
    return ""
  }
}
