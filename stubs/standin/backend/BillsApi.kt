// Local stand-in for the app's backend servers: bills, bill PDF locations and the PDFs themselves.
package standin.backend

import java.io.ByteArrayOutputStream
import java.util.Locale

class BillsApi(private val state: StandInState) {
    val routes = listOf(
        Route("GET", "/paperless/v3/customers/{customerId}/accounts/{accountId}/bills", ::bills),
        Route("GET", "/paperless/v3/customers/{customerId}/accounts/{accountId}/bills/{billId}/location", ::location),
        Route("GET", "/bill-pdfs/{key}/{file}", ::pdf)
    )

    /** Oldest first: the bill history reverses the list to put the newest bill on top. */
    private fun bills(call: Call): Reply {
        val account = state.accountFor(call, call.param("customerId"), call.param("accountId"))
        val results = account.bills.sortedBy { it.str("date") }.map { bill ->
            jsonObject(
                "paperless" to (bill["paperless"] ?: true),
                "date" to bill["date"],
                "type" to (bill["type"] ?: "Bill"),
                "grossAmount" to bill["grossAmount"],
                "netAmount" to bill["netAmount"],
                "displayNumber" to bill["displayNumber"],
                "url" to "/paperless/v3/customers/${account.customerId}/accounts/${account.id}/bills/${bill.str("id")}/location",
                "periodFrom" to bill["periodFrom"],
                "periodTo" to bill["periodTo"],
                "dueDate" to bill["dueDate"],
                "isFinal" to bill.bool("isFinal")
            )
        }
        return ok(jsonObject("results" to results))
    }

    /** Answers a fresh unguessable link; the PDF download itself carries no Authorization header. */
    private fun location(call: Call): Reply {
        val account = state.accountFor(call, call.param("customerId"), call.param("accountId"))
        val bill = account.bills.firstOrNull { it.str("id") == call.param("billId") } ?: fail(404, "bill_not_found", "Bill not found")
        val key = state.randomToken(18)
        state.pdfLinks[key] = account to bill
        return ok(jsonObject("location" to "${call.base}/bill-pdfs/$key/bill-${bill.str("displayNumber")}.pdf"))
    }

    private fun pdf(call: Call): Reply {
        val (account, bill) = state.pdfLinks[call.param("key")] ?: fail(404, "not_found", "No such document")
        val bytes = billPdf(account, bill)
        val headers = mapOf(
            "Content-Disposition" to "attachment; filename=\"${call.param("file")}\"",
            "Accept-Ranges" to "bytes"
        )
        val range = call.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (range != null && range.groupValues[1].isNotEmpty()) {
            val start = range.groupValues[1].toInt()
            val end = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
            if (start > end) return Reply(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
            return Reply(206, bytes.copyOfRange(start, end + 1), "application/pdf",
                headers + ("Content-Range" to "bytes $start-$end/${bytes.size}"))
        }
        return Reply(200, bytes, "application/pdf", headers)
    }

    private fun billPdf(account: AccountRecord, bill: JsonObject): ByteArray {
        val customer = state.customer(account.customerId)!!.customer
        val name = listOfNotNull(customer.str("salutation"), customer.str("firstNames"), customer.str("lastNames")).joinToString(" ")
        val address = account.account.obj("displayBillingAddress").orEmpty()
            .let { a -> listOf("careOf", "address1", "address2", "address3", "address4", "address5", "postcode").mapNotNull { a.str(it) } }
        fun day(key: String) = bill.str(key)?.take(10) ?: "-"
        fun money(key: String) = bill.double(key)?.let { String.format(Locale.UK, "GBP %.2f", it) } ?: "-"
        val lines = listOf(
            "Example Energy Supply - ${if (bill.bool("isFinal")) "Final bill" else "Bill"} ${bill.str("displayNumber")}",
            "",
            name
        ) + address + listOf(
            "",
            "Account number: ${account.account.str("displayNumber")}",
            "Issued: ${day("date")}",
            "Billing period: ${day("periodFrom")} to ${day("periodTo")}",
            "Amount: ${money("grossAmount")} (before VAT ${money("netAmount")})",
            "Payment due by: ${day("dueDate")}"
        )
        return Pdf.page(lines)
    }
}

/** A minimal valid one-page PDF, written with plain text operators in the standard Helvetica font. */
object Pdf {
    fun page(lines: List<String>): ByteArray {
        val content = buildString {
            append("BT\n/F1 12 Tf\n16 TL\n72 770 Td\n")
            lines.forEach { append("(").append(escape(it)).append(") Tj T*\n") }
            append("ET\n")
        }
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length ${content.length} >>\nstream\n${content}endstream"
        )
        val out = ByteArrayOutputStream()
        fun write(text: String) = out.write(text.toByteArray(Charsets.US_ASCII))
        write("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            out.size().also { write("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.size()
        write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write(String.format("%010d 00000 n \n", it)) }
        write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private fun escape(text: String) = text.map { if (it.code in 32..126) it else '?' }.joinToString("")
        .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
}
