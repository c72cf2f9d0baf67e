package com.briletro.cryptoticker

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val btc = CoinState(avgPrice = 64250.5, change24h = -1.25)

    @After
    fun tearDown() {
        TickerEngine.stop()
        TickerEngine.state.value = AppState()
    }

    private fun text(n: android.app.Notification) = n.extras.getCharSequence("android.text").toString()

    @Test
    fun monitorServiceGoesForegroundAndFollowsTheState() {
        val stub = StubServer().apply { pointAppHere() }
        val coins = TickerEngine.settings.value.activeCoins
        coins.forEach { stub.setPrice(it, Quote(64250.5, ts = 0L)) }
        TickerEngine.stop()
        TickerEngine.state.value = AppState()
        val service = Robolectric.buildService(MonitorService::class.java).create().get()
        assertEquals(Notifier.MONITOR_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(app.getString(R.string.monitor_loading), text(shadowOf(service).lastForegroundNotification))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val live = app.getString(R.string.live_status, coins.joinToString("  ") { "${it.name} $64,250.50" }, 4, 4)
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            nm.getNotification(Notifier.MONITOR_ID)?.let(::text) == live
        }
        stub.close()
    }

    @Test
    fun bootStartsActivityAndServiceOtherActionsNothing() {
        val shadowApp = shadowOf(app as Application)
        app.sendBroadcast(Intent("android.intent.action.USER_PRESENT").setPackage(app.packageName))
        BootReceiver().onReceive(app, Intent("android.intent.action.BOOT_COMPLETED_X"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowApp.nextStartedActivity)
        assertNull(shadowApp.nextStartedService)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)
        assertEquals(MonitorService::class.java.name, shadowApp.nextStartedService.component!!.className)
    }

    @Test
    fun widgetWaitsForDataThenShowsCoins() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidgets(TickerWidget::class.java, R.layout.widget_ticker, 1)[0]
        fun shown(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()
        assertEquals(app.getString(R.string.widget_waiting), shown(R.id.w_updated))
        TickerWidget.push(app, AppState(coins = mapOf(Coin.BTC to btc), reachable = 4, lastUpdate = 1_000L))
        assertEquals("BTC", shown(R.id.w_name1))
        assertEquals("$64,250.50", shown(R.id.w_price1))
        assertEquals("-1.25%", shown(R.id.w_pct1))
        assertEquals(Fmt.time(1_000L), shown(R.id.w_updated))
    }
}
