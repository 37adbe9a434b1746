/*
 * Specializes the shared loading button with its own layout and swaps the button background when
 * loading starts or ends, keeping the parent's loading behaviour.
 */
package com.solmenix.cxr.utils

import android.content.Context
import android.util.AttributeSet
import com.solmenix.cxr.R

class SolmenixButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SolmenixLoadingButton(R.layout.solmenix_button, context, attrs, defStyleAttr) {

    override fun showLoading() {
        super.showLoading()
        // Applied after the parent's loading step so this background is the one shown.
        button.setBackgroundResource(R.drawable.green_rounded_rectangle_enabled)
    }

    override fun hideLoading(enableButton: Boolean) {
        super.hideLoading(enableButton)
        // Restores the standard background after the parent hides loading.
        button.setBackgroundResource(R.drawable.green_rounded_rectangle)
    }
}
