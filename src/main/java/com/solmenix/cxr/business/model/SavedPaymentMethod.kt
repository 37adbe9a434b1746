/*
 * Models a saved payment method as nested data classes: an id and a payment, which holds a method,
 * which holds a card. Moshi reads these classes from JSON, and Android can pass them through a
 * Parcel. The outer class exposes card details through PaymentCardInterface and
 * PaymentCardSavedParams by reading down the chain payment.method.card. Parceling is flat. Each
 * level's writeToParcel calls the next level's, so the parcel holds the id followed by the four
 * card strings. Each CREATOR reads them back in that same order.
 */
package com.solmenix.cxr.business.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SavedPaymentMethod(
  @Json(name = "id") val id: String,
  @Json(name = "payment") val payment: Payment
) : Parcelable, PaymentCardInterface, PaymentCardSavedParams {
  override fun paymentMethodId(): String = id
  /**
   * Gives only the last four digits, not a full card number.
   */
  override val cardNumber: String get() = payment.method.card.last4Digits
  /**
   * Parses the month string on every access, so "07" gives 7; a non-numeric value throws
   * NumberFormatException here and in expiryYear.
   */
  override val expiryMonth: Int get() = payment.method.card.expiryMonth.toInt()
  override val expiryYear: Int get() = payment.method.card.expiryYear.toInt()

  override fun cardType(): CardType {
    return CardType.fromCardBrand(payment.method.card.type)
  }

  override fun describeContents(): Int = 0

  /**
   * The flags argument is ignored and 0 is passed down. The order written here (id, then the card
   * fields) must match what createFromParcel reads.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    payment.writeToParcel(parcel, 0)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<SavedPaymentMethod> = object : Parcelable.Creator<SavedPaymentMethod> {
      // Reads the id before delegating to Payment.CREATOR, mirroring writeToParcel. The !! throws
      // if the parcel holds a null string at that position.
      override fun createFromParcel(parcel: Parcel): SavedPaymentMethod =
        SavedPaymentMethod(parcel.readString()!!, Payment.CREATOR.createFromParcel(parcel))

      override fun newArray(size: Int): Array<SavedPaymentMethod?> = arrayOfNulls(size)
    }
  }

  @JsonClass(generateAdapter = true)
  data class Payment(
    @Json(name = "method") val method: PaymentMethod
  ) : Parcelable {
    override fun describeContents() = 0
    /**
     * Payment and PaymentMethod write nothing of their own; each only forwards to the level below,
     * ending at the card's four strings.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
      method.writeToParcel(parcel, 0)
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<Payment> {
        override fun createFromParcel(parcel: Parcel) =
          Payment(PaymentMethod.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<Payment?> = arrayOfNulls(size)
      }
    }
  }

  @JsonClass(generateAdapter = true)
  data class PaymentMethod(
    @Json(name = "card") val card: Card
  ) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
      card.writeToParcel(parcel, 0)
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<PaymentMethod> {
        override fun createFromParcel(parcel: Parcel) =
          PaymentMethod(Card.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<PaymentMethod?> = arrayOfNulls(size)
      }
    }
  }

  @JsonClass(generateAdapter = true)
  data class Card(
    @Json(name = "type") val type: String,
    @Json(name = "last4Digits") val last4Digits: String,
    @Json(name = "expiryMonth") val expiryMonth: String,
    @Json(name = "expiryYear") val expiryYear: String
  ) : Parcelable {
    // Compares brand case-insensitively and expiry years by their last two digits.
    fun isEqual(to: Card): Boolean {
      // For example, type "VISA" with expiryYear "2027" matches "visa" with "27", since 2027 % 100
      // and 27 % 100 are both 27. last4Digits and expiryMonth are compared as exact strings, so
      // "7" differs from "07". A non-numeric year throws NumberFormatException.
      return type.equals(to.type, ignoreCase = true) && last4Digits == to.last4Digits &&
        expiryMonth == to.expiryMonth && expiryYear.toInt() % 100 == to.expiryYear.toInt() % 100
    }

    override fun describeContents(): Int = 0

    /**
     * Writes the four strings in constructor order, which CREATOR reads back by position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(type)
      parcel.writeString(last4Digits)
      parcel.writeString(expiryMonth)
      parcel.writeString(expiryYear)
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<Card> {
        override fun createFromParcel(parcel: Parcel) =
          Card(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
          )

        override fun newArray(size: Int): Array<Card?> = arrayOfNulls(size)
      }
    }
  }
}
