/*
 * Lists the kinds of activity-feed items and maps each one to a SolmenixChatbox.ChatboxItemType
 * through the constructor property.
 */
package com.solmenix.cxr.activityfeed

import com.solmenix.cxr.utils.SolmenixChatbox

@Suppress("SpellCheckingInspection")
enum class ItemType(val chatboxItemType: SolmenixChatbox.ChatboxItemType) {
    ELEC_TOPUP(SolmenixChatbox.ChatboxItemType.ELECTRICITY_TOPUP),
    GAS_TOPUP(SolmenixChatbox.ChatboxItemType.GAS_TOPUP),
    PAYMENT(SolmenixChatbox.ChatboxItemType.PAYMENT),
    PAYMENT_FAILED(SolmenixChatbox.ChatboxItemType.PAYMENT_FAILED),
    PAYMENT_DD( SolmenixChatbox.ChatboxItemType.PAYMENT_DD),
    @Suppress("unused")
    REFUND(SolmenixChatbox.ChatboxItemType.REFUND),
    BILL(SolmenixChatbox.ChatboxItemType.BILL),
    REVISED_BILL(SolmenixChatbox.ChatboxItemType.REVISED_BILL),
    /**
     * The electricity and gas variants of submitted, agent and estimated readings share one
     * chatbox type, so the mapping drops the fuel and cannot be reversed one-to-one.
     */
    SUBMITTED_ELEC(SolmenixChatbox.ChatboxItemType.METER_SUBMITTED),
    SUBMITTED_GAS(SolmenixChatbox.ChatboxItemType.METER_SUBMITTED),
    AGENT_ELEC(SolmenixChatbox.ChatboxItemType.METER_AGENT),
    AGENT_GAS(SolmenixChatbox.ChatboxItemType.METER_AGENT),
    ESTIMATED_ELEC(SolmenixChatbox.ChatboxItemType.METER_ESTIMATED),
    ESTIMATED_GAS(SolmenixChatbox.ChatboxItemType.METER_ESTIMATED),
    SUPPLY_STARTED(SolmenixChatbox.ChatboxItemType.SUPPLY_ADDED),
    UNKNOWN(SolmenixChatbox.ChatboxItemType.UNKOWN)
}
