package com.briletro.cryptoticker

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Foreground service that keeps TickerEngine polling (and alarming) while no screen is open. */
class MonitorService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        startForeground(Notifier.MONITOR_ID,
            Notifier.buildMonitorNotification(this, getString(R.string.monitor_loading)))
        TickerEngine.start(this)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        scope.launch {
            TickerEngine.state.collect { s ->
                if (s.lastUpdate == 0L) return@collect
                val prices = TickerEngine.settings.value.activeCoins.joinToString("  ") { c ->
                    "${c.name} ${priceText(s.coins[c]?.avgPrice)}"
                }
                val text = getString(R.string.live_status, prices, s.reachable, Exchange.entries.size)
                nm.notify(Notifier.MONITOR_ID, Notifier.buildMonitorNotification(this@MonitorService, text))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
