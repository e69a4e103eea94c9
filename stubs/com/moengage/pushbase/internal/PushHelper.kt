// Stand-in for the host SDK's push display: it posts an Android notification whose title and text
// are the payload's "title" and "text" keys.
package com.moengage.pushbase.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

class PushHelper private constructor() {

    fun handlePushPayload(context: Context, payload: Bundle) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(payload.getString("title"))
            .setContentText(payload.getString("text"))
            .setExtras(payload)
            .build()
        notificationManager.notify(payload.getString("gcm_campaign_id").hashCode(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "moe_default_channel"
        private val instance = PushHelper()

        fun getInstance(): PushHelper = instance
    }
}
