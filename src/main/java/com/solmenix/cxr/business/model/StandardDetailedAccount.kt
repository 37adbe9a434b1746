/*
 * Presents a network Account, together with its agreements and meter points, as a DetailedAccount.
 * Plain fields pass straight through to account, while supply addresses, fuel types, product
 * names, tariff and account type are recomputed on every read from filtered agreements and meter
 * points. The "current" filters depend on account status. A ceased account keeps items whose
 * toDate is already past, and any other account keeps items with no toDate or a future one.
 * Instances are never mutated, and setActive returns a copy.
 */
package com.solmenix.cxr.business.model

import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountPaymentMethod
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.Agreement
import com.solmenix.cxr.network.model.BillingAddress
import com.solmenix.cxr.network.model.DisplaySupplyAddress
import com.solmenix.cxr.network.model.MeterPoint
import com.solmenix.cxr.network.model.MeterPointOperationType
import com.solmenix.cxr.network.model.MeterPointServiceType
import com.solmenix.cxr.network.model.isCeased
import java.util.Date

data class StandardDetailedAccount(
  val account: Account,
  val agreements: List<Agreement>,
  public override val meterPoints: List<MeterPoint>,
  public override val isActive: Boolean
) : DetailedAccount {
    public override val id: String get() = account.id

    public override val balance: Double get() = account.balance

    public override val billingMethod: String get() = account.billingMethod

    public override val displayBillingAddress: BillingAddress
        get() = account.displayBillingAddress

    public override val displayNumber: String get() = account.displayNumber

    public override val toDate: Date? get() = account.toDate

    public override val fromDate: Date get() = account.fromDate

    public override val paymentMethod: AccountPaymentMethod? get() = account.paymentMethod

    public override val status: AccountStatus get() = account.status

    private fun isCeased(): Boolean = account.status.isCeased()

    override val supplyAddresses: List<DisplaySupplyAddress>
        get() {
            val result = mutableListOf<DisplaySupplyAddress>()

            // Electricity meters come first because false sorts before true, and ties are broken
            // by meterPointIndustryId; for example, gas "A" and electricity "B" give B, A.
            currentMeterPoints().sortedWith(compareBy<MeterPoint> { it.fuelType != "electricity" }.thenBy {
              it.meterPointIndustryId }).forEach {
                meter ->
                meter.displaySupplyAddress?.let { address -> result.add(address) }
            }

            return result
        }

    override val accountAddress: String
        get() = supplyAddresses.map { it.singleLineAddress }.filter { it.isNotEmpty() }.firstOrNull() ?:
            displayBillingAddress.getFullAddress()

    private fun currentAgreements(): List<Agreement> {
        val isCeased = isCeased()
        // A null toDate counts as not ended, so a ceased account drops agreements with no end
        // date. Only an explicit isCancelled of true excludes an agreement, while null is kept.
        return agreements.filter { (it.toDate?.before(Date()) ?: false) == isCeased }.filter {
            it.isCancelled != true }
    }

    private fun currentMeterPoints(): List<MeterPoint> {
        // Agreements with a null id are dropped, so meter points cannot match them.
        val agreementIds = currentAgreements().mapNotNull { it.id }
        val isCeased = isCeased()
        return meterPoints.filter { (it.toDate?.before(Date()) ?: false) == isCeased }.filter {
            it.agreementId in agreementIds }
    }

    private fun openAgreements(): List<Agreement> =
        agreements.filter { it.isCancelled != true }.filter { it.toDate?.after(Date()) ?: true }

    override val openMeterPoints: List<MeterPoint>
        get() {
            val agreementIds = openAgreements().mapNotNull { it.id }

            return meterPoints.filter { it.toDate?.after(Date()) ?: true }.filter { it.agreementId in agreementIds }
        }

    override val fuelTypes: List<String> get() = currentAgreements().mapNotNull {
        // Duplicates are collapsed and the result is sorted alphabetically.
        it.fuelType }.toSet().sorted()

    override val productNames: List<String> get() = currentAgreements().flatMap {
        // Null product lists count as empty.
        it.products ?: emptyList() }.map { it.displayName }.toSet().sorted()

    /**
     * For example, products "Fixed" and "Green" give "Fixed, Green".
     */
    override val tariff: String get() = productNames.joinToString(", ")
    override val accountType: AccountType get() = if (isSpaygCustomer()) AccountType.SPAYG
    else AccountType.DEFAULT

    private fun isSpaygCustomer(): Boolean = currentMeterPoints().any {
        // The account is SPAYG only when at least one current meter point has both the SECURE
        // service value and the PREPAY operation value.
        it.meterPointServiceType == MeterPointServiceType.SECURE.value && it.operationType == MeterPointOperationType.PREPAY.value
    } && currentMeterPoints().isNotEmpty()

    /**
     * all() is true on an empty list, so an account with no current meter points reports as
     * legacy.
     */
    override val isLegacy: Boolean get() = currentMeterPoints().all {
        it.meterPointServiceType == MeterPointServiceType.LEGACY.value
    }

    /**
     * Builds a new instance that shares the same account and lists, leaving this one unchanged.
     */
    override fun setActive(active: Boolean): DetailedAccount = StandardDetailedAccount(account, agreements, meterPoints, active)

}
