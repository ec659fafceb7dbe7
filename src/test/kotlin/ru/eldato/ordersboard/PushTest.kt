/*
 * Checks that a push, whether it comes through the Firebase messaging service or through the
 * Evotor push broadcast, is passed on as the app's `_UPDATE` broadcast and sometimes leads to
 * speech. Each test touches `updates` before it pushes, so the receiver is already registered. It
 * then idles until the expected number of broadcasts has arrived. It learns which phrase was
 * requested from the EXTRA_TEXT of the next started service.
 */
package ru.eldato.ordersboard

import android.content.Intent
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.util.DataSource

class PushTest : TestBase() {

    /**
     * Lazy, so the receiver is registered on first touch; reading it once before a push keeps the
     * first broadcast from being missed.
     */
    private val updates by lazy { broadcasts("${app.packageName}_UPDATE") }

    /**
     * nextStartedService takes the service off Robolectric's queue, so each call sees only
     * services started since the previous call, and gives null when there are none.
     */
    private fun spoken() = shadowOf(app).nextStartedService?.getStringExtra(EXTRA_TEXT)

    @Test
    fun pushOnATvIsRebroadcastAndAReadyOrderIsSpoken() {
        asTV()
        updates
        val service = Robolectric.buildService(SyncService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("item" to "1042", "status" to "1")))
        idleUntil { updates.size == 1 }
        assertEquals("1042", updates[0].getStringExtra("item"))
        // The expected phrase shows item "1042" with status 1 spoken as order 42.
        assertEquals("Заказ номер 42 готов", spoken())

        service.onMessageReceived(RemoteMessage(mapOf("item" to "1043", "status" to "0")))
        idleUntil { updates.size == 2 }
        // A status 0 push is still rebroadcast, but no speech service is started.
        assertNull(spoken())
    }

    @Test
    fun speechIsDownloadedAndPlayed() {
        SpeechService.startActionSpeech(app, "Заказ номер 7 готов", "female", "ru-RU")
        Robolectric.buildService(SpeechService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val file = File(app.cacheDir, "speech.wav")
        // Passes once the shadow media player has been given the cached wav file.
        idleUntil { DataSource.toDataSource(file.path) in played }
        assertEquals("RIFF", file.readBytes().copyOf(4).decodeToString())
        // The expected size is a 44-byte header plus 800 bytes per character: this 19-character
        // phrase gives 44 + 15200 = 15244 bytes.
        assertEquals(44 + "Заказ номер 7 готов".length * 800L, file.length())
    }

    @Test
    fun evotorPushIsRebroadcastAndSpokenOnPowerPosWithTheCustomerDisplay() {
        // The test treats this manufacturer as a PowerPOS terminal.
        ShadowBuild.setManufacturer("FREESCALE")
        updates
        fun push(item: String) = app.sendBroadcast(
            Intent("ru.evotor.pushNotifications.PUSH_RECEIVED").setPackage(app.packageName)
                .putExtra("data", bundleOf("item" to item, "status" to "1"))
        )
        push("1007")
        idleUntil { updates.size == 1 }
        assertEquals("1007", updates[0].getStringExtra("item"))
        // Without the powerDisplay preference, the push is rebroadcast but not spoken.
        assertNull(spoken())

        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean("powerDisplay", true) }
        push("1008")
        idleUntil { updates.size == 2 }
        assertEquals("Заказ номер 8 готов", spoken())
    }
}
