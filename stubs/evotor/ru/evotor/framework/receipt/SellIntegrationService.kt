// Stand-in for the Evotor terminal's sell integration service (its host program, not served here).
package ru.evotor.framework.receipt.formation.event.handler.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class SellIntegrationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
