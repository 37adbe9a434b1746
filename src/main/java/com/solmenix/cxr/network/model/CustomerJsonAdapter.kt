/*
 * Converts a Customer to and from a JSON object with Moshi. fromJson matches each name against a
 * fixed option list and hands the value to a delegate adapter, then builds the Customer once the
 * object closes; toJson writes the same eleven names in a fixed order. Only id is required; every
 * other property may be absent or null and then stays null. The JSON name "class" maps to the
 * classType property. Delegates come from the Moshi instance passed in, so PhoneNumbers is handled
 * by whatever adapter that instance resolves.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CustomerJsonAdapter(moshi: Moshi) : JsonAdapter<Customer>() {
    /**
     * Positions in this list are the numbers matched in fromJson, so inserting or reordering a
     * name shifts every branch after it; for example "isDeceased" is index 8.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "class", "dateOfBirth",
        "displayNumber", "emailAddress", "firstNames", "lastNames", "salutation", "isDeceased",
        "marketingOptIn", "phoneNumbers")
    /**
     * Non-nullable delegate, used only for id, whose null is rejected explicitly in fromJson.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "classType")
    /**
     * javaObjectType gives the boxed Boolean, so a JSON null can become a Kotlin null instead of
     * failing.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "isDeceased")
    private val nullablePhoneNumbersAdapter: JsonAdapter<PhoneNumbers?> =
        moshi.adapter(PhoneNumbers::class.java,
        emptySet(), "phoneNumbers")
    override fun fromJson(reader: JsonReader): Customer {
        var id: String? = null
        var classType: String? = null
        var dateOfBirth: String? = null
        var displayNumber: String? = null
        var emailAddress: String? = null
        var firstNames: String? = null
        var lastNames: String? = null
        var salutation: String? = null
        var isDeceased: Boolean? = null
        var marketingOptIn: Boolean? = null
        var phoneNumbers: PhoneNumbers? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any name not in options, otherwise that name's index.
            when (reader.selectName(options)) {
                -1 -> {
// Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null for id fails here at once, with the reader path showing
                    // where.
                    id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'id' was null at " + reader.path)
                }
                // A repeated name simply overwrites the earlier value.
                1 -> classType = nullableStringAdapter.fromJson(reader)
                2 -> dateOfBirth = nullableStringAdapter.fromJson(reader)
                3 -> displayNumber = nullableStringAdapter.fromJson(reader)
                4 -> emailAddress = nullableStringAdapter.fromJson(reader)
                5 -> firstNames = nullableStringAdapter.fromJson(reader)
                6 -> lastNames = nullableStringAdapter.fromJson(reader)
                7 -> salutation = nullableStringAdapter.fromJson(reader)
                8 -> isDeceased = nullableBooleanAdapter.fromJson(reader)
                9 -> marketingOptIn = nullableBooleanAdapter.fromJson(reader)
                10 -> phoneNumbers = nullablePhoneNumbersAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return Customer(
            id = id ?: throw JsonDataException("Required property 'id' missing at " + reader.path),
            classType = classType,
            dateOfBirth = dateOfBirth,
            displayNumber = displayNumber,
            emailAddress = emailAddress,
            firstNames = firstNames,
            lastNames = lastNames,
            salutation = salutation,
            isDeceased = isDeceased,
            marketingOptIn = marketingOptIn,
            phoneNumbers = phoneNumbers
        )
    }

    override fun toJson(writer: JsonWriter, value: Customer?) {
        // Callers needing JSON null for a null Customer must wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // With the writer's default of serializeNulls off, a name whose value is null is dropped
        // from the output.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        // Writes classType back under "class", matching option index 1.
        writer.name("class")
        nullableStringAdapter.toJson(writer, value.classType)
        writer.name("dateOfBirth")
        nullableStringAdapter.toJson(writer, value.dateOfBirth)
        writer.name("displayNumber")
        nullableStringAdapter.toJson(writer, value.displayNumber)
        writer.name("emailAddress")
        nullableStringAdapter.toJson(writer, value.emailAddress)
        writer.name("firstNames")
        nullableStringAdapter.toJson(writer, value.firstNames)
        writer.name("lastNames")
        nullableStringAdapter.toJson(writer, value.lastNames)
        writer.name("salutation")
        nullableStringAdapter.toJson(writer, value.salutation)
        writer.name("isDeceased")
        nullableBooleanAdapter.toJson(writer, value.isDeceased)
        writer.name("marketingOptIn")
        nullableBooleanAdapter.toJson(writer, value.marketingOptIn)
        writer.name("phoneNumbers")
        nullablePhoneNumbersAdapter.toJson(writer, value.phoneNumbers)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Customer)"
    }
}
