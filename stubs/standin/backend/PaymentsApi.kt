// Local stand-in for the app's backend servers: payment history, saved cards and card payments.
package standin.backend

class PaymentsApi(private val state: StandInState) {
    val routes = listOf(
        Route("GET", "/payments/v2/customers/{customerId}/accounts/{accountId}/payments", ::history),
        Route("GET", "/payments/v2/customers/{customerId}/accounts/{accountId}/stripe-payment-methods", ::savedCards),
        Route("DELETE", "/payments/v2/customers/{customerId}/accounts/{accountId}/stripe-payment-methods/{paymentMethodId}", ::deleteCard),
        Route("POST", "/payments/v2/customers/{customerId}/accounts/{accountId}/stripe-payments", ::createPayment)
    )

    /** Card payments, newest first, without pending ones; page counts from 0 and status may list several values, comma-separated. */
    private fun history(call: Call): Reply {
        val account = state.accountFor(call, call.param("customerId"), call.param("accountId"))
        val statuses = call.query("status")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val limit = call.query("limit")?.toIntOrNull()
        val page = call.query("page")?.toIntOrNull() ?: 0
        val payments = account.payments
            .filter { it.str("paymentType") != "direct-debit" && it.str("status") != "pending" && (statuses.isEmpty() || it.str("status") in statuses) }
            .sortedByDescending { it.str("date") }
        val pageSize = limit ?: if (call.query("page") != null) 20 else payments.size.coerceAtLeast(1)
        val results = payments.drop(page * pageSize).take(pageSize).map { payment ->
            jsonObject(
                "paymentId" to payment["paymentId"],
                "date" to payment["date"],
                "status" to payment["status"],
                "amount" to payment["amount"],
                "currency" to (payment.str("currency") ?: "GBP"),
                "refundStatus" to (payment.str("refundStatus") ?: "none"),
                "products" to Json.normalize(payment.objs("products"))
            )
        }
        return ok(jsonObject("results" to results))
    }

    private fun savedCards(call: Call): Reply {
        val account = state.accountFor(call, call.param("customerId"), call.param("accountId"))
        return ok(jsonObject("results" to account.cards.map { card ->
            jsonObject(
                "id" to card["id"],
                "payment" to jsonObject("method" to jsonObject("card" to jsonObject(
                    "type" to card["type"], "last4Digits" to card["last4Digits"],
                    "expiryMonth" to card["expiryMonth"], "expiryYear" to card["expiryYear"]
                )))
            )
        }))
    }

    private fun deleteCard(call: Call): Reply {
        val account = state.accountFor(call, call.param("customerId"), call.param("accountId"))
        if (!account.cards.removeIf { it.str("id") == call.param("paymentMethodId") }) fail(404, "not_found", "No such saved card")
        return Reply(204)
    }

    /**
     * Checks the amount, the method and each top-up product's signed meter point payload, then
     * records the payment as pending and answers the client secret the app confirms with. Nothing
     * confirms it here, so it is not taken: it issues no top-up codes and stays out of the
     * history and the feed.
     */
    private fun createPayment(call: Call): Reply {
        val account = state.accountFor(call, call.param("customerId"), call.param("accountId"))
        if (account.account.bool("isClosed") || account.account.bool("isCancelled")) paymentError("account_closed", "This account can't take payments")
        val body = call.json()
        val payment = body.obj("payment") ?: paymentError("invalid_data", "Payment details are missing")
        val amount = payment.long("amount") ?: 0
        if (amount <= 0) paymentError("invalid_amount", "The amount must be more than zero")
        val methodId = payment.obj("method")?.str("id")?.takeIf { it.isNotBlank() } ?: paymentError("bad_payment_method", "No payment method given")

        val products = body.objs("products").map { product ->
            val data = product.obj("data") ?: paymentError("invalid_product", "Top-up product has no data")
            val point = account.meterPoints.firstOrNull { it.str("meterPointIndustryId") == data.str("meterPointIndustryId") }
                ?: paymentError("invalid_product", "Top-up meter point is not on this account")
            if (point.str("operationType") != "Prepay") paymentError("invalid_product", "Meter point ${data.str("meterPointIndustryId")} is not prepay")
            if (product.str("signature") != state.sign(data) || product.str("signature") != point.obj("meterPointSignedPayload")?.str("signature")) {
                paymentError("invalid_signature", "Top-up product signature does not match")
            }
            val productAmount = product.long("amount") ?: 0
            if (productAmount <= 0) paymentError("invalid_amount", "The top-up amount must be more than zero")
            state.topUpProduct(point, productAmount, product.long("quantity") ?: 1, false, "none")
        }

        val paymentId = "pay-${state.randomToken(9)}"
        val clientSecret = "pi_${state.randomToken(12)}_secret_${state.randomToken(12)}"
        account.payments += jsonObject(
            "paymentId" to paymentId,
            "date" to Dates.now(),
            "status" to "pending",
            "amount" to amount,
            "currency" to (payment.str("currency") ?: "GBP"),
            "refundStatus" to "none",
            "paymentType" to "card",
            "methodId" to methodId,
            "paymentClient" to payment.str("paymentClient"),
            "clientSecret" to clientSecret,
            "products" to products
        )
        return ok(jsonObject("clientSecret" to clientSecret, "paymentId" to paymentId))
    }

    /** In the PaymentError shape: message, status, code and type "payment_error". */
    private fun paymentError(status: String, message: String): Nothing = fail(400, status, message, "payment_error")
}
