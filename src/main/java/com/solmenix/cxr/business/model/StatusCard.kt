/*
 * Holds a status card's text, optional account, optional button and two timestamps, and says
 * whether both button fields are set.
 */
package com.solmenix.cxr.business.model

data class StatusCard(
    val accountId: String?,
    val title: String,
    val message: String,
    val buttonTitle: String?,
    val buttonLink: String?,
    val created: Long,
    val expiry: Long,
) {
    abstract class Keys {
        companion object {
            val accountId: String = "account_id"
            val buttonTitle: String = "button_title"
            val buttonLink: String = "button_link"
        }
    }

    /**
     * Both must be non-empty: a title with a null or empty link gives false.
     */
    fun hasButton(): Boolean = !buttonTitle.isNullOrEmpty() && !buttonLink.isNullOrEmpty()
}
