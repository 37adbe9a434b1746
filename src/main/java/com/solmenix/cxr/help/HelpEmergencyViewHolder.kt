/*
 * Holds emergency help rows and reuses all of the normal content holder's binding.
 */
package com.solmenix.cxr.help

import android.view.View

class HelpEmergencyViewHolder(override val containerView: View) : HelpContentViewHolder(containerView)
