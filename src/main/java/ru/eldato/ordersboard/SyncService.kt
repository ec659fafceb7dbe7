/*
 * Handles Firebase Cloud Messaging pushes. Every message's data map is rebroadcast as string
 * extras under the action packageName_UPDATE. On a TV, a status of "1" also starts a spoken
 * announcement that the order is ready.
 */
package ru.eldato.ordersboard

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Суффикс для отправки Broadcast-сообщений.
 */
const val BROADCAST_UPDATE = "UPDATE"

class SyncService : FirebaseMessagingService() {

    override fun onNewToken(newToken: String) {
        Log.d("CloudMessages", "New token: $newToken")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("CloudMessages", "Message!")
        val data = message.data
        sendBroadcast(Intent(applicationContext.packageName + "_$BROADCAST_UPDATE").apply {
            message.data.toList().forEach {
                putExtra(it.first, it.second)
            }
        })

        if (isTV() && data["status"] == "1") {
            val item = data["item"]?.toIntOrNull() ?: -1
            if (item >= 0) {
                // Only the last three digits are spoken, so item 1234 is announced as 234;
                // negative or non-numeric items were already skipped above.
                val text = getString(R.string.voiceOrderReady, item.mod(1000))
                val voice = getString(R.string.speechVoice)
                val lang = getString(R.string.speechLang)
                SpeechService.startActionSpeech(applicationContext, text, voice, lang)
            }
        }

    }

}
