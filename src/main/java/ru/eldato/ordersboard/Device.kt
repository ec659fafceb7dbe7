/*
 * Extension functions on Context that classify the running hardware. They detect TV UI mode and
 * Evotor-family cashiers by manufacturer name; the Evotor check also accepts the PowerPOS
 * manufacturer, so isPower implies isEvotor. They also report whether a second display exists for
 * the customer screen.
 */
package ru.eldato.ordersboard

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import java.util.Locale

/**
 * Устройство видеосистемы или ТВ?
 */
fun Context.isTV(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION

/**
 * API Евотора или ПоверПОС?
 */
fun Context.isEvotor(): Boolean
        = listOf(MANUF_EVOTOR, MANUF_POWER).contains(Build.MANUFACTURER.uppercase(Locale.getDefault()))

/**
 * API ПоверПОС?
 */
fun Context.isPower(): Boolean
        = Build.MANUFACTURER.uppercase(Locale.getDefault()) == MANUF_POWER

/**
 * В системе есть информационный экран покупателя?
 */
fun Context.hasCustomerDisplay(): Boolean {
    // Below API 23 this reports no customer display without querying, since
    // getSystemService(Class) needs API 23.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
    val displayManager = getSystemService(DisplayManager::class.java)
    val displays = displayManager.displays
    // Any display beyond the built-in one counts as a customer screen: two displays give true, one
    // gives false.
    return displays.size > 1
}

/**
 * Имя производителя Евотора
 */
private const val MANUF_EVOTOR = "EVOTOR"

/**
 * Имя производителя ПоверПОС
 */
private const val MANUF_POWER = "FREESCALE"
