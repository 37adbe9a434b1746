/*
 * Listener for the registration-failed dialog whose primary button only dismisses the dialog.
 */
package com.solmenix.cxr

import com.solmenix.cxr.utils.SolmenixDialog

class RegistrationFailedDialogListener : SolmenixDialog.SolmenixDialogListener {
    override fun onPrimaryClicked(dialog: SolmenixDialog) {
        dialog.dismiss()
    }
}
