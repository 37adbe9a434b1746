/*
 * Carries a connectivity flag through a broadcast. isConnectedIntent builds the intent that holds
 * it, and onReceive unpacks it and forwards it to the Listener given at construction.
 */
package com.solmenix.cxr.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ConnectionBroadcastReceiver(val listener: Listener): BroadcastReceiver() {
    companion object {
        const val ConnectionAction = "Connection"
        const val IsConnectedExtra = "IsConnectedExtra"

        fun isConnectedIntent(isConnected: Boolean): Intent {
            val intent = Intent(ConnectionAction)
            intent.putExtra(IsConnectedExtra, isConnected)
            return intent
        }
    }

    interface Listener {
        fun isConnected(isConnected: Boolean)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or null extras skips the callback. Extras that lack the key still report
        // false.
        val isConnected = intent?.extras?.getBoolean(IsConnectedExtra)
        if(isConnected != null) listener.isConnected(isConnected)
    }
}
