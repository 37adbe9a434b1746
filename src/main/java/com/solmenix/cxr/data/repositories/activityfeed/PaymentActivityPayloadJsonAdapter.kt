/*
 * Converts a PaymentActivityPayload to and from a JSON object with Moshi. The constructor asks the
 * given Moshi for one delegate adapter per field type. fromJson matches each key against a fixed
 * name table, hands its value to the matching delegate, and builds the payload once the object
 * closes. toJson writes all nine keys in a fixed order through the same delegates. amount,
 * paymentStatus, refundStatus and method must be present and non-null, while the other five fields
 * may be absent or null.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.solmenix.cxr.business.model.PaymentCard
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload.PaymentMethod
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload.PaymentStatus
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload.TopUp
import com.solmenix.cxr.network.model.BillingAddress
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

public class PaymentActivityPayloadJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PaymentActivityPayload>() {
  /**
   * The position of each name is the index selectName returns, so 0 is "amount" and 8 is "topUps";
   * reordering this list without changing the when branches in fromJson would route values into
   * the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("amount", "paymentStatus",
      "refundStatus", "date", "method", "paymentType", "billingAddress", "card", "topUps")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "amount")

  private val paymentStatusAdapter: JsonAdapter<PaymentStatus> =
      moshi.adapter(PaymentStatus::class.java, emptySet(), "paymentStatus")

  /**
   * Both this adapter and nullableStringAdapter are requested for String; they differ only in the
   * declared Kotlin type, and only fromJson decides whether a null is rejected.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "refundStatus")

  private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
      "date")

  private val paymentMethodAdapter: JsonAdapter<PaymentMethod> =
      moshi.adapter(PaymentMethod::class.java, emptySet(), "method")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "paymentType")

  private val nullableBillingAddressAdapter: JsonAdapter<BillingAddress?> =
      moshi.adapter(BillingAddress::class.java, emptySet(), "billingAddress")

  private val nullablePaymentCardAdapter: JsonAdapter<PaymentCard?> =
      moshi.adapter(PaymentCard::class.java, emptySet(), "card")

  /**
   * The parameterized type asks Moshi for a List<TopUp> adapter, so each array element is decoded
   * as a TopUp.
   */
  private val nullableListOfTopUpAdapter: JsonAdapter<List<TopUp>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TopUp::class.java), emptySet(),
      "topUps")

  public override fun fromJson(reader: JsonReader): PaymentActivityPayload {
    // Each local starts as null so that a null after the loop means the key never appeared; if a
    // key repeats, the last value wins.
    var amount: Int? = null
    var paymentStatus: PaymentStatus? = null
    var refundStatus: String? = null
    var date: Date? = null
    var method: PaymentMethod? = null
    var paymentType: String? = null
    var billingAddress: BillingAddress? = null
    var card: PaymentCard? = null
    var topUps: List<TopUp>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a required field fails here, with the path of that value,
        // rather than later as a missing property.
        0 -> amount = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'amount' was null at ${reader.path}")
        1 -> paymentStatus = paymentStatusAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'paymentStatus' was null at ${reader.path}")
        2 -> refundStatus = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'refundStatus' was null at ${reader.path}")
        // For optional fields, an absent key and an explicit null both leave the local null.
        3 -> date = nullableDateAdapter.fromJson(reader)
        4 -> method = paymentMethodAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'method' was null at ${reader.path}")
        5 -> paymentType = nullableStringAdapter.fromJson(reader)
        6 -> billingAddress = nullableBillingAddressAdapter.fromJson(reader)
        7 -> card = nullablePaymentCardAdapter.fromJson(reader)
        8 -> topUps = nullableListOfTopUpAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // When selectName returns -1 it has not consumed the name, so skipName must run before
          // skipValue discards the value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required fields still null here were never sent; for example, an object with amount,
    // paymentStatus and method but no refundStatus throws "Required property 'refundStatus'
    // missing".
    return PaymentActivityPayload(
        amount = amount ?: throw JsonDataException(
            "Required property 'amount' missing at ${reader.path}"),
        paymentStatus = paymentStatus ?: throw JsonDataException(
            "Required property 'paymentStatus' missing at ${reader.path}"),
        refundStatus = refundStatus ?: throw JsonDataException(
            "Required property 'refundStatus' missing at ${reader.path}"),
        date = date,
        method = method ?: throw JsonDataException(
            "Required property 'method' missing at ${reader.path}"),
        paymentType = paymentType,
        billingAddress = billingAddress,
        card = card,
        topUps = topUps
    )
  }

  public override fun toJson(writer: JsonWriter, value: PaymentActivityPayload?) {
    // A null payload is rejected, so callers that need to write null must wrap this adapter first.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written, including optional ones whose value is null, which are handed to their
    // delegates as is.
    writer.beginObject()
    writer.name("amount")
    intAdapter.toJson(writer, value.amount)
    writer.name("paymentStatus")
    paymentStatusAdapter.toJson(writer, value.paymentStatus)
    writer.name("refundStatus")
    stringAdapter.toJson(writer, value.refundStatus)
    writer.name("date")
    nullableDateAdapter.toJson(writer, value.date)
    writer.name("method")
    paymentMethodAdapter.toJson(writer, value.method)
    writer.name("paymentType")
    nullableStringAdapter.toJson(writer, value.paymentType)
    writer.name("billingAddress")
    nullableBillingAddressAdapter.toJson(writer, value.billingAddress)
    writer.name("card")
    nullablePaymentCardAdapter.toJson(writer, value.card)
    writer.name("topUps")
    nullableListOfTopUpAdapter.toJson(writer, value.topUps)
    writer.endObject()
  }

  /**
   * The 46 passed to buildString is only an initial capacity; the resulting text is
   * "GeneratedJsonAdapter(PaymentActivityPayload)".
   */
  public override fun toString(): String = buildString(46) { append("GeneratedJsonAdapter(").append("PaymentActivityPayload").append(')') }
}
