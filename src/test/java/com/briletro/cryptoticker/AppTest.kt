package com.briletro.cryptoticker

import android.app.Application
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.res.Configuration
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val stub = StubServer().apply {
        pointAppHere()
        Coin.entries.forEach { setPrice(it, Quote(64250.5, ts = 0L)) }
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(tv: Boolean = false) {
        val mode = if (tv) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(mode)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        scenario?.close()
        stub.close()
        clearStore()
        PairClient.unpair(app)
    }

    private fun stored() = runBlocking { SettingsStore.flow(app).first() }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The phone toolbar scrolls sideways on a narrow screen. */
    private fun clickTool(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun opensOnOverviewWithPricesAndTogglesToDetail() {
        launch()
        waitForText("$64,250.50")
        assertEquals(MonitorService::class.java.name, shadowOf(app as Application).nextStartedService.component!!.className)
        compose.onNodeWithText("XRP").assertExists()
        compose.onNodeWithText("Average price").assertDoesNotExist()
        clickTool("Detail")
        waitForText("Average price")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("exchanges reachable", substring = true))
        assertTrue(stored().detailView)
    }

    @Test
    fun coinPickerAddsCoinButKeepsTheLastOne() {
        launch()
        click("Coins")
        click("ETH · Ethereum")
        compose.waitUntil(5_000) { "ETH" in stored().selectedCoins }
        runBlocking { SettingsStore.setSelectedCoins(app, setOf("BTC")) }
        compose.waitUntil(5_000) { TickerEngine.settings.value.selectedCoins == setOf("BTC") }
        click("BTC · Bitcoin")
        compose.waitForIdle()
        assertEquals(setOf("BTC"), stored().selectedCoins)
    }

    @Test
    fun settingsChangeIsStoredAndSentToPairedTv() {
        assertTrue(PairClient.push(app, Settings(), startTvAndResolve(), PairServer.newCode()))
        PairClient.status.value = ""
        launch()
        click("⚙")
        click("±2.0%")
        compose.waitUntil(5_000) { stored().thresholdPct == 2.0 && PairClient.status.value.startsWith("Sent at") }
    }

    @Test
    fun testAlarmPostsNotification() {
        launch()
        waitForText("$64,250.50")
        val log = TickerEngine.state.value.alarmLog
        click("▲ test")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single { it.channelId == Notifier.CH_UP }
        assertTrue(n.extras.getCharSequence("android.title").toString().startsWith("▲ BTC +0.5% in 60 s — $64,250.50"))
        assertEquals(log, TickerEngine.state.value.alarmLog)
    }

    @Test
    fun phonePairsWithTvFoundOverNsd() {
        launch()
        click("Pair TV")
        compose.waitForIdle()
        val tv = startTvAndResolve()
        waitForText(tv.name)
        click(tv.name)
        compose.onNode(hasSetTextAction()).performTextInput(PairServer.newCode())
        click("Pair")
        waitForText("Paired with ${tv.name}", substring = true)
    }

    @Test
    fun tvShowsRowAndPairCode() {
        launch(tv = true)
        waitForText("$64,250.50")
        compose.onNodeWithText("▲").assertExists()
        click("⚙")
        waitForText("Enter this code in the app on your phone")
        compose.onNodeWithText(PairServer.code.value!!).assertExists()
        click("Close")
        assertEquals(null, PairServer.code.value)
    }
}
