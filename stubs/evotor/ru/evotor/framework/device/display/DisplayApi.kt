// Stand-in for the Evotor/PowerPOS display API (a device, not served here): the customer
// display is any display other than the default one.
package ru.evotor.framework.device.display

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.view.Display

enum class Displays { CUSTOMER }

object DisplayApi {

    @JvmStatic
    fun makeOptionsFor(context: Context, display: Displays): Bundle? =
        context.getSystemService(DisplayManager::class.java).displays
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
            ?.let { ActivityOptions.makeBasic().setLaunchDisplayId(it.displayId).toBundle() }

    @JvmStatic
    fun isActivityOnCustomerScreen(activity: Activity) =
        activity.windowManager.defaultDisplay.displayId != Display.DEFAULT_DISPLAY
}
