/*
 * Application class that connects the app to its platform at startup. It hands the application
 * context to Api and starts Evotor device connections on Evotor-family hardware. On PowerPOS with
 * the powerDisplay preference and a second display, it opens BoardActivity on the customer screen.
 * initDevice registers with the backend, without a push token on Evotor or with the FCM token
 * elsewhere.
 */
package ru.eldato.ordersboard

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.framework.device.display.DisplayApi
import ru.evotor.framework.device.display.Displays
import ru.eldato.ordersboard.ui.BoardActivity

class ThisApp : Application() {

    /**
     * Выполнить инициализацию устройства
     */
    fun initDevice() {
        // Evotor-family devices skip Firebase: they register only while Api holds no device id and
        // never send a token.
        if (isEvotor()) {
            // Устройство уже подключено?
            val deviceId = Api.deviceId
            if (deviceId.isNullOrEmpty()) {
                // Если нет - зарегистрировать
                GlobalScope.launch { Api.initDevice(null) }
            }
        } else {
            // Результат получения токена Firebase
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("FCMinfo", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }
                val tokenResult = task.result
                val deviceId = Api.deviceId
                // A new registration needs both an empty stored id and a non-empty token;
                // otherwise the token goes to updateFCMToken, even when the token is empty or no
                // id is stored.
                if (deviceId.isNullOrEmpty() && !tokenResult.isNullOrEmpty()) {
                    GlobalScope.launch { Api.initDevice(tokenResult) }
                } else {
                    GlobalScope.launch { Api.updateFCMToken(tokenResult) }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Api receives the application context rather than an activity, so what it keeps is not
        // tied to any screen.
        Api.context = applicationContext
        if (isEvotor())
            DeviceServiceConnector.startInitConnections(applicationContext)

        // Запустить табло покупателя
        if (isPower()
            && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("powerDisplay", false)
            && hasCustomerDisplay()
        ) {
            val intent = Intent(this, BoardActivity::class.java)
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent, DisplayApi.makeOptionsFor(this, Displays.CUSTOMER))

        }
    }

}
