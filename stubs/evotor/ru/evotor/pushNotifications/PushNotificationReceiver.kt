// Stand-in for the Evotor terminal's push notifications (its host program, not served here):
// a push broadcast carries its data bundle in "data" and its id in "messageId".
package ru.evotor.pushNotifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

abstract class PushNotificationReceiver : BroadcastReceiver() {

    abstract fun onReceivePushNotification(context: Context, data: Bundle, messageId: Long)

    override fun onReceive(context: Context, intent: Intent) =
        onReceivePushNotification(context, intent.getBundleExtra("data") ?: Bundle(), intent.getLongExtra("messageId", 0))
}
