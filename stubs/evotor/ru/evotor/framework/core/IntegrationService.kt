// Stand-in for the Evotor terminal's integration service (its host program, not served here):
// the terminal takes the processors from createProcessors() and calls them by action name.
package ru.evotor.framework.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.evotor.framework.core.action.processor.ActionProcessor

abstract class IntegrationService : Service() {

    abstract fun createProcessors(): Map<String, ActionProcessor>?

    override fun onBind(intent: Intent?): IBinder? = null
}
