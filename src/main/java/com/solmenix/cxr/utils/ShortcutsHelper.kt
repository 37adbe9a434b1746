/*
 * Publishes the app's dynamic launcher shortcuts based on the user's accounts. setDynamicShortcuts
 * asks getSet for a ShortcutSet, turns each listed Shortcuts entry into a ShortcutInfo ranked by
 * its position, and hands the whole list to the system ShortcutManager, which replaces the dynamic
 * shortcuts set before. Each shortcut opens a view intent for a deep link built from the app
 * scheme and the entry's uri stem. Entries hold only resource IDs, so labels and icons are
 * resolved against the given context each time the list is built.
 */
package com.solmenix.cxr.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri

import com.solmenix.cxr.R
import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.business.model.DeepLinkScheme
import com.solmenix.cxr.business.model.DeepLinkType
import com.solmenix.cxr.business.model.DetailedAccount

object ShortcutsHelper {
    /**
     * The id is the key the system uses to tell shortcuts apart, so changing it publishes a
     * different shortcut rather than updating the old one.
     */
    enum class Shortcuts(
        val id: String,
        val shortLabel: Int,
        val longLabel: Int,
        val icon: Int,
        val uri: String
    ) {
        MAKE_PAYMENT(
            "make_payment_shortcut",
            R.string.shortcut_payment,
            R.string.make_a_payment,
            R.drawable.ic_shortcut_pay,
            DeepLinkType.MAKE_PAYMENT.value
        ),
        METER_READ(
            "mr_shortcut",
            R.string.shortcut_readings,
            R.string.shortcut_submit_meter_read,
            R.drawable.ic_shortcut_mr,
            DeepLinkType.ENTER_METER_READING.value
        ),
        TOP_UP(
            "top_up_shortcut",
            R.string.top_up,
            R.string.top_up,
            R.drawable.ic_shortcut_topup,
            DeepLinkType.TOP_UP.value
        ),
        HELP(
            "help_shortcut",
            R.string.help,
            R.string.help,
            R.drawable.ic_short_help,
            DeepLinkType.HELP.value
        ),
        SPREAD_THE_WORD(
            "meter_read_shortcut",
            R.string.shortcut_refer,
            R.string.spread_the_word,
            R.drawable.ic_shortcut_stw,
            DeepLinkType.SPREAD_THE_WORD.value
        )
    }

    /**
     * List order matters: generateShortcutsList uses each entry's index as its rank, so the first
     * entry gets rank 0.
     */
    enum class ShortcutSet(val list: List<Shortcuts>) {
        STANDARD(
            listOf(
                Shortcuts.SPREAD_THE_WORD,
                Shortcuts.HELP,
                Shortcuts.MAKE_PAYMENT,
                Shortcuts.METER_READ
            )
        ),
        SPAYG(
            listOf(
                Shortcuts.SPREAD_THE_WORD,
                Shortcuts.HELP,
                Shortcuts.TOP_UP
            )
        ),
        /**
         * Chosen for any mix of account types, so it offers both the top-up and the payment and
         * meter-read actions.
         */
        MULTIPLE(
            listOf(
                Shortcuts.SPREAD_THE_WORD,
                Shortcuts.TOP_UP,
                Shortcuts.METER_READ,
                Shortcuts.MAKE_PAYMENT
            )
        )
    }

    /**
     * Set the dynamic shortcuts according to the available accounts
     *
     * @param context context
     * @param accounts the available accounts
     */
    fun setDynamicShortcuts(context: Context, accounts: List<DetailedAccount>) {
        // The as? cast yields null when the service is missing, and the method then publishes
        // nothing.
        val shortcutManager =
            context.getSystemService(Context.SHORTCUT_SERVICE) as? ShortcutManager
        shortcutManager?.apply {
            // The explicit receiver sends the call to ShortcutManager rather than to this helper's
            // two-argument method of the same name.
            this.setDynamicShortcuts(generateShortcutsList(context, getSet(accounts)))
        }
    }

    /**
     * Generating the shortcuts from a selected set
     *
     * @param context Context
     * @param shortCutSet set of shortcuts to be generated
     */
    private fun generateShortcutsList(context: Context, shortCutSet: ShortcutSet) =
        shortCutSet.list.mapIndexed { index, s ->
            ShortcutInfo.Builder(context, s.id)
                .setShortLabel(context.getText(s.shortLabel))
                .setLongLabel(context.getText(s.longLabel))
                .setIcon(Icon.createWithResource(context, s.icon))
                .setRank(index)
                .setIntent(generateIntent(s.uri))
                .build()
        }

    /**
     * Get the shortcut set according to the accounts
     *
     * @param accounts available accounts
     * @return a shortcut set
     */
    private fun getSet(accounts: List<DetailedAccount>): ShortcutSet {
        // all() is true for an empty list, so no accounts gives SPAYG; [SPAYG, DEFAULT] fails both
        // checks and gives MULTIPLE.
        return if (accounts.all { t -> t.accountType == AccountType.SPAYG }) {
            ShortcutSet.SPAYG
        } else if (accounts.all { t -> t.accountType == AccountType.DEFAULT }) {
            ShortcutSet.STANDARD
        } else {
            ShortcutSet.MULTIPLE
        }
    }

    /**
     * Generate intent for the shortcut action
     *
     * @param uri the stem of the deep link
     * @return the intent for the action URI
     */
    private fun generateIntent(uri: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse("${DeepLinkScheme.SOLMENIX.scheme}://$uri"))
    }

}
