/*
 * Receives broadcasts and handles only ACTION_SHOW_NOTIFICATION. For that action it starts
 * RttIntentService with a new intent that carries the same action and any incoming extras; every
 * other action is only logged.
 */
package com.moengage.rtt.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

class RttReceiver : BroadcastReceiver() {

    private val tag = "${MODULE_TAG}RttReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        try {
            Logger.print { "$tag onReceive() : " }
            val intentAction = intent.action
            // A null or blank action ends handling with nothing logged beyond the entry line.
            if (intentAction.isNullOrBlank()) return

            when (intentAction) {

                ACTION_SHOW_NOTIFICATION -> {
                    val serviceIntent = Intent(context, RttIntentService::class.java)
                    serviceIntent.action = ACTION_SHOW_NOTIFICATION
                    val extras: Bundle? = intent.extras
                    if (extras != null) {
                        // Extras are forwarded only when present, so the service gets an intent
                        // without extras if the broadcast had none.
                        serviceIntent.putExtras(extras)
                    }
                    context.startService(serviceIntent)
                }
                else -> Logger.print {"$tag onReceive() : Not a supported action." }
            }
        } catch (e: Exception) {
            // Any exception, including one from startService, is logged at ERROR and swallowed
            // rather than propagated out of onReceive.
            Logger.print(LogLevel.ERROR, e) { "$tag onReceive() : " }
        }
    }
}
