/*
 * Converts PaymentProduct to and from JSON. fromJson walks the object once and routes each known
 * key, by its position in options, to one of the delegate adapters. It stores each value in a
 * nullable local, and after endObject it builds the product, throwing for any required field that
 * was null or absent. toJson writes the seven fields in the same order as options. The delegate
 * adapters are resolved once from the Moshi instance when this adapter is constructed and then
 * reused for every call.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PaymentProductJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PaymentProduct>() {
  /**
   * This order fixes the selectName indices 0 to 6 used by the when branches in fromJson, so
   * reordering these names without also changing the branches would store values in the wrong
   * fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "amount", "quantity",
      "code", "data", "signature", "topup")

  /**
   * One string adapter serves name, code and signature; the last argument names the field for
   * Moshi's error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Shared by amount and quantity, so both are read and written through the same Int conversion.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "amount")

  private val paymentProductDataAdapter: JsonAdapter<PaymentProductData> =
      moshi.adapter(PaymentProductData::class.java, emptySet(), "data")

  private val nullablePaymentProductTopUpStatusAdapter: JsonAdapter<PaymentProductTopUpStatus?> =
      moshi.adapter(PaymentProductTopUpStatus::class.java, emptySet(), "topup")

  /**
   * Every local starts null, so after the loop a null means the key never arrived. For example,
   * input without "signature" fails at construction with "Required property 'signature' missing".
   */
  override fun fromJson(reader: JsonReader): PaymentProduct {
    var name: String? = null
    var amount: Int? = null
    var quantity: Int? = null
    var code: String? = null
    var data: PaymentProductData? = null
    var signature: String? = null
    var topup: PaymentProductTopUpStatus? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Each required branch throws as soon as its value is an explicit JSON null, reporting the
        // reader path, before any later keys are read.
        0 -> name = stringAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'name' was null at ${reader.path}")
        1 -> amount = intAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'amount' was null at ${reader.path}")
        2 -> quantity = intAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'quantity' was null at ${reader.path}")
        3 -> code = stringAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'code' was null at ${reader.path}")
        4 -> data = paymentProductDataAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'data' was null at ${reader.path}")
        5 -> signature = stringAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'signature' was null at ${reader.path}")
        // Unlike every other field, topup has no throw here, so a JSON null and a missing key both
        // yield a product whose topup is null.
        6 -> topup = nullablePaymentProductTopUpStatusAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in parameter order, so if both name and code are absent, the error names
    // name.
    return PaymentProduct(
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
        amount = amount ?: throw
            JsonDataException("Required property 'amount' missing at ${reader.path}"),
        quantity = quantity ?: throw
            JsonDataException("Required property 'quantity' missing at ${reader.path}"),
        code = code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
        data = data ?: throw JsonDataException("Required property 'data' missing at ${reader.path}"),
        signature = signature ?: throw
            JsonDataException("Required property 'signature' missing at ${reader.path}"),
        topup = topup
    )
  }

  override fun toJson(writer: JsonWriter, value: PaymentProduct?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("amount")
    intAdapter.toJson(writer, value.amount)
    writer.name("quantity")
    intAdapter.toJson(writer, value.quantity)
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("data")
    paymentProductDataAdapter.toJson(writer, value.data)
    writer.name("signature")
    stringAdapter.toJson(writer, value.signature)
    writer.name("topup")
    nullablePaymentProductTopUpStatusAdapter.toJson(writer, value.topup)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(PaymentProduct)"
}
