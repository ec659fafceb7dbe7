/*
 * Turns a text into played speech. startActionSpeech packs the text, voice and language into an
 * intent for this service. onHandleIntent runs on the IntentService worker thread and sends them
 * as query parameters in a blocking Fuel GET to SERVICE_HOST. A successful body is written to a
 * cache file and played through a new MediaPlayer, while a failure is only logged.
 */
package ru.eldato.ordersboard

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.io.File

private const val ACTION_SPEECH = "ru.eldato.ordersboard_action.SPEECH"

/**
 * Internal rather than private, so other code in the module can read or set the text extra, while
 * the language and voice keys stay private to this file.
 */
internal const val EXTRA_TEXT = "ru.eldato.ordersboard_extra.TEXT"

private const val EXTRA_LANG = "ru.eldato.ordersboard_extra.LANG"

private const val EXTRA_VOICE = "ru.eldato.ordersboard_extra.VOICE"

private const val EXTRA_LIST = "ru.eldato.ordersboard_extra.LIST"

// API для скачивающей речевой службы
// The system property "ordersboard.serviceHost" points it at another server.
private val SERVICE_HOST: String get() = System.getProperty("ordersboard.serviceHost") ?: "https://speech-host.example/speech"

/**
 * Downloads the spoken text from SERVICE_HOST on its worker thread and plays it.
 */
class SpeechService : IntentService("SpeechService") {

    override fun onHandleIntent(intent: Intent?) {
        // A null intent also fails this check, because intent?.action is then null, and past it
        // the compiler treats intent as non-null.
        if (intent?.action != ACTION_SPEECH) return
        // response() blocks until the download ends; of the returned triple only the Result is
        // kept.
        val (_, _, result) = Fuel.get(
            SERVICE_HOST,
            listOf(
                "text" to intent.getStringExtra(EXTRA_TEXT),
                "voice" to intent.getStringExtra(EXTRA_VOICE),
                "lang" to intent.getStringExtra(EXTRA_LANG)
            )
        ).response()
        when (result) {
            is Result.Failure -> Log.w("Speech", "Download failed", result.error)
            is Result.Success -> {
                // Every successful download overwrites the same speech.wav, so the file only holds
                // the latest text.
                val file = File(cacheDir, "speech.wav")
                file.writeBytes(result.get())
                MediaPlayer().apply {
                    setDataSource(file.path)
                    // The player releases itself when playback ends; prepare() is synchronous and
                    // has to finish before start().
                    setOnCompletionListener { it.release() }
                    prepare()
                    start()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun startActionSpeech(context: Context, text: String, voice: String, lang: String) {
            val intent = Intent(context, SpeechService::class.java).apply {
                action = ACTION_SPEECH
                putExtra(EXTRA_TEXT, text)
                putExtra(EXTRA_VOICE, voice)
                putExtra(EXTRA_LANG, lang)
            }
            context.startService(intent)
        }
    }
}
