/*
 * Dialog listener in which both the primary and the secondary button only dismiss the dialog.
 */
package com.solmenix.cxr

import com.solmenix.cxr.utils.SolmenixDialog

class EmailChangedDialogListener : SolmenixDialog.SolmenixDialogListener {
    override fun onPrimaryClicked(dialog: SolmenixDialog) {
        dialog.dismiss()
    }

    override fun onSecondaryClicked(dialog: SolmenixDialog) {
        dialog.dismiss()
    }
}
