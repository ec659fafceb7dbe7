/*
 * Rebroadcasts every push payload inside the app and announces ready orders by voice. Each payload
 * key is copied as a string extra into a broadcast whose action is the package name joined with
 * BROADCAST_UPDATE. Speech starts only when status is "1", context.isPower() is true and the
 * powerDisplay setting, which defaults to false, is on.
 */
package ru.eldato.ordersboard.evotor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.PreferenceManager
import ru.evotor.pushNotifications.PushNotificationReceiver
import ru.eldato.ordersboard.BROADCAST_UPDATE
import ru.eldato.ordersboard.R
import ru.eldato.ordersboard.SpeechService
import ru.eldato.ordersboard.isPower

class PushReceiver : PushNotificationReceiver() {

  override fun onReceivePushNotification(context: Context, data: Bundle, messageId: Long) {
    val intent = Intent("${context.packageName}_$BROADCAST_UPDATE")
    // Values are read with getString, so a key holding a non-string value is put as a null extra.
    data.keySet().forEach { key ->
      intent.putExtra(key, data.getString(key))
    }
    context.sendBroadcast(intent)

    if (data["status"] == "1" && context.isPower() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("powerDisplay", false)) {
      // The item must parse as a non-negative Int, and only its last three digits are spoken, e.g.
      // 1007 becomes 7.
      data.getString("item")?.toIntOrNull()?.let {
        if (it >= 0) {
          val text = context.getString(R.string.voiceOrderReady, it % 1000)
          val speechVoice = context.getString(R.string.speechVoice)
          val speechLang = context.getString(R.string.speechLang)
          SpeechService.startActionSpeech(
            context,
            text,
            speechVoice,
            speechLang
          )
        }
      }
    }
  }
}
