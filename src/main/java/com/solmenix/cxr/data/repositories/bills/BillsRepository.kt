package com.solmenix.cxr.data.repositories.bills

import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.utils.DownloadHelper

/**
 * Bill operations
 */
interface BillsRepository {

    /**
     * Get bills
     * @param ignoreCache Whether to ignore cached entries
     * @param success The success listener
     * @param failure The failure listener
     */
    fun getBills(
        ignoreCache: Boolean,
        success: (List<Bill>) -> Unit,
        failure: (SolmenixError) -> Unit
    )

    /**
     * Get a bill PDF location
     * @param location The location of the PDF
     * @param success The success listener
     * @param failure The failure listener
     */
    fun getBillPdfLocation(
        location : String,
        success : (String) -> Unit,
        failure : (SolmenixError) -> Unit
    )

    /**
     * Download a bill PDF
     * @param location The location of the PDF
     * @param listener The success/failure listener for this event
     */
    fun downloadBill(
        location : String,
        listener: DownloadHelper.DownloadPdfListener
    )
}
