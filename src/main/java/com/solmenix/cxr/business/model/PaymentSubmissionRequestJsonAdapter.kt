/*
 * Converts a PaymentSubmissionRequest to and from a JSON object whose keys are "payment" and
 * "products". Each value is handed to an adapter fetched once from the Moshi instance at
 * construction. fromJson reads names in any order into locals and builds the request only after
 * the closing brace, while toJson writes both keys in a fixed order.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress("ArrayInDataClass", "DEPRECATION", "unused", "RedundantVisibilityModifier",
    "REDUNDANT_PROJECTION")
class PaymentSubmissionRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PaymentSubmissionRequest>() {
  /**
   * The position of each name here is the index that selectName returns in fromJson: 0 is
   * "payment" and 1 is "products", and any other name yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("payment", "products")
  private val paymentParamsAdapter: JsonAdapter<PaymentParams> =
    moshi.adapter<PaymentParams>(PaymentParams::class.java, emptySet(), "paymentParams")
  private val nullableListOfProductParamsAdapter: JsonAdapter<List<ProductParams>?> =
    moshi.adapter<List<ProductParams>?>(Types.newParameterizedType(List::class.java,
        ProductParams::class.java), emptySet(), "productParams")

  override fun toString(): String = "GeneratedJsonAdapter(PaymentSubmissionRequest)"

  override fun fromJson(reader: JsonReader): PaymentSubmissionRequest {
    var paymentParams: PaymentParams? = null
    var productParams: List<ProductParams>? = null
    // An explicit JSON null and an absent key both leave productParams null, so this flag records
    // whether "products" appeared at all. Only a key that appeared may replace the constructor
    // default.
    var productParams_set: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for "payment" fails here with the reader path, while a missing "payment" key
        // fails later, when the request is built.
        0 -> paymentParams = paymentParamsAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'paymentParams' was null at " + reader.path)
        1 -> {
          productParams = nullableListOfProductParamsAdapter.fromJson(reader)
          productParams_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The request is first built with its default productParams and is then copied with the parsed
    // list only if the key was present, so an absent "products" keeps the default.
    return PaymentSubmissionRequest(
        paymentParams = paymentParams ?: throw JsonDataException("Required property 'paymentParams' missing at " + reader.path)
    ).let { it.copy(productParams = if (productParams_set) productParams else it.productParams) }
  }

  override fun toJson(writer: JsonWriter, value: PaymentSubmissionRequest?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("payment")
    paymentParamsAdapter.toJson(writer, value.paymentParams)
    writer.name("products")
    nullableListOfProductParamsAdapter.toJson(writer, value.productParams)
    writer.endObject()
  }
}
