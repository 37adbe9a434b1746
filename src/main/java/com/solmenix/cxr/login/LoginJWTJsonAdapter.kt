/*
 * Converts LoginJWT to and from JSON with Moshi's streaming reader and writer, mapping the short
 * claim keys to the Kotlin properties. Reading collects each claim into a nullable local and
 * builds the object only after the closing brace, so a missing or null claim throws
 * JsonDataException instead of yielding a partial object. The nested data claim goes through the
 * LoginResponseClaim adapter from the same Moshi instance.
 */
package com.solmenix.cxr.login

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("DEPRECATION")
class LoginJWTJsonAdapter(moshi: Moshi) : JsonAdapter<LoginJWT>() {
  /**
   * The key order must match the when branches in fromJson: selectName returns 0 for "iss" through
   * 6 for "data", and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("iss", "sub", "scope", "jti",
      "iat", "exp", "data")

  /**
   * This one String adapter is shared by all six string claims, not just the issuer.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "issuer")

  private val loginResponseClaimAdapter: JsonAdapter<LoginResponseClaim> =
      moshi.adapter(LoginResponseClaim::class.java, emptySet(), "data")

  override fun fromJson(reader: JsonReader): LoginJWT {
    var issuer: String? = null
    var subject: String? = null
    var scope: String? = null
    var jwtId: String? = null
    var issuedAt: String? = null
    var expiredAt: String? = null
    var data: LoginResponseClaim? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, and an explicit JSON null for a known key
      // throws at once; a key that is absent is only caught after the loop.
      when (reader.selectName(options)) {
        0 -> issuer = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'issuer' was null at ${reader.path}")
        1 -> subject = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'subject' was null at ${reader.path}")
        2 -> scope = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'scope' was null at ${reader.path}")
        3 -> jwtId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'jwtId' was null at ${reader.path}")
        4 -> issuedAt = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'issuedAt' was null at ${reader.path}")
        5 -> expiredAt = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'expiredAt' was null at ${reader.path}")
        6 -> data = loginResponseClaimAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'data' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the unknown name and its value must be consumed, or the next selectName would
          // land on the value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The errors here name the Kotlin property, not the JSON key: an object without "exp" fails
    // with "Required property 'expiredAt' missing".
    return LoginJWT(
        issuer = issuer ?: throw JsonDataException("Required property 'issuer' missing at ${reader.path}"),
        subject = subject ?: throw JsonDataException("Required property 'subject' missing at ${reader.path}"),
        scope = scope ?: throw JsonDataException("Required property 'scope' missing at ${reader.path}"),
        jwtId = jwtId ?: throw JsonDataException("Required property 'jwtId' missing at ${reader.path}"),
        issuedAt = issuedAt ?: throw JsonDataException("Required property 'issuedAt' missing at ${reader.path}"),
        expiredAt = expiredAt ?: throw JsonDataException("Required property 'expiredAt' missing at ${reader.path}"),
        data = data ?: throw JsonDataException("Required property 'data' missing at ${reader.path}")
    )
  }

  /**
   * Writes all seven claims in a fixed order. A null value throws, so nullable output needs
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: LoginJWT?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("iss")
    stringAdapter.toJson(writer, value.issuer)
    writer.name("sub")
    stringAdapter.toJson(writer, value.subject)
    writer.name("scope")
    stringAdapter.toJson(writer, value.scope)
    writer.name("jti")
    stringAdapter.toJson(writer, value.jwtId)
    writer.name("iat")
    stringAdapter.toJson(writer, value.issuedAt)
    writer.name("exp")
    stringAdapter.toJson(writer, value.expiredAt)
    writer.name("data")
    loginResponseClaimAdapter.toJson(writer, value.data)
    writer.endObject()
  }

  override fun toString(): String = buildString {
    append("GeneratedJsonAdapter(").append("LoginJWT").append(')')
  }
}
