/*
 * Holds the top-up amount being entered in two forms: as display text in amountValue and as pence
 * in inputAmount. It also holds the product posted for the screen. updateInput takes typed pounds
 * text and selectedAmount takes pence from the preset buttons, and both keep the two forms in
 * step. validateAmount checks the pence value against the 200 to 9900 range and throws a
 * ValidationException naming the side that was broken.
 */
package com.solmenix.cxr.payments.spayg.amount

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.meterread.FuelType
import kotlin.math.roundToInt

class SpaygTopUpAmountViewModel: ViewModel() {

    val amountValue = MutableLiveData<String>("0")

    // Amount in pence
    private var inputAmount: Int = 0

    val minimumTopUpAmount: Int = 200

    val maximumTopUpAmount: Int = 9900

    val productData: MutableLiveData<TopUpMeterProduct> = MutableLiveData()

    fun setProduct(product: TopUpMeterProduct) {
        productData.postValue(product)
    }

    fun fuelType(): FuelType {
        // Empty text is passed when no product has been posted yet.
        return FuelType.from(productData.value?.meterPoint?.fuelType ?: "")
    }

    fun updateInput(value: String) {
        // Pounds text becomes pence, rounded to the nearest penny: "12.5" becomes 1250. Text that
        // doesn't parse becomes 0, which fails the minimum check.
        inputAmount = (value.toDoubleOrNull() ?: 0.0).times(100).roundToInt()
        amountValue.postValue(value)
    }

    fun selectedAmount(value: Int) {
        inputAmount = value

        // Whole pounds show without decimals: 2000 becomes "20", while 1250 becomes "12.50".
        val amount = if (value%100==0) {
            String.format("%d", value/100)
        } else {
            String.format("%.2f", value/100.0)
        }
        amountValue.postValue(amount)
    }

    @Throws(ValidationException::class)
    fun validateAmount(): Int {
        return when {
            // Both bounds are inclusive, so exactly 200 or 9900 passes.
            inputAmount < minimumTopUpAmount -> {
                throw ValidationException(ValidationException.Type.REQUIRES_MINIMUM_AMOUNT)
            }
            inputAmount > maximumTopUpAmount -> {
                throw ValidationException(ValidationException.Type.EXCEEDED_MAXIMUM_AMOUNT)
            }
            else -> {
                inputAmount
            }
        }
    }

    class ValidationException(val type: Type) : Exception() {
        enum class Type {
            REQUIRES_MINIMUM_AMOUNT,
            EXCEEDED_MAXIMUM_AMOUNT
        }
    }
}
