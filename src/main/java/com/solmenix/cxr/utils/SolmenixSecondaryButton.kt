/*
 * Supplies the secondary-button layout to the loading base; @JvmOverloads provides the
 * constructors XML inflation needs.
 */
package com.solmenix.cxr.utils

import android.content.Context
import android.util.AttributeSet
import com.solmenix.cxr.R

class SolmenixSecondaryButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SolmenixLoadingButton(
    R.layout.solmenix_secondary_button, context, attrs, defStyleAttr
)
