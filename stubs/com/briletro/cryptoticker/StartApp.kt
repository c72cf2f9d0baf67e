// Start command (README): stands in for the Android host. Starts StubServer with the prices and
// headlines given as -Dprices=BTC=64250.5,XRP=0.52 and -Dnews="first;second", points the app at
// it, launches MainActivity under Robolectric, lets TickerEngine poll a few times, then prints the
// texts on screen and writes target/screenshots/start.png. Not part of the test run.
package com.briletro.cryptoticker

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val stub = StubServer().apply {
        val now = System.currentTimeMillis()
        System.getProperty("prices", "BTC=64250.5,XRP=0.5231,XLM=0.1123").split(",").forEach { p ->
            val coin = Coin.valueOf(p.substringBefore("=").trim())
            val price = p.substringAfter("=").toDouble()
            setPrice(coin, Quote(price, price * 0.9995, price * 1.0005, 1.8, price * 1.03, price * 0.97, now))
            candles[coin] = (0 until 60).map { i ->
                val o = price * (1 + 0.004 * Math.sin(i / 4.0)); val c = price * (1 + 0.004 * Math.sin((i + 1) / 4.0))
                Candle(now - (60 - i) * 60_000L, o, maxOf(o, c) * 1.001, minOf(o, c) * 0.999, c, 10.0)
            }
        }
        val headlines = System.getProperty("news", "Bitcoin holds steady;Stellar upgrade goes live").split(";")
        news["coindesk"] = headlines.mapIndexed { i, t -> NewsItem("CoinDesk", t, "https://example.org/$i", now - i * 60_000L) }
        news["bbc_world"] = listOf(NewsItem("BBC World", "World markets calm", "https://example.org/w", now))
        eurUsd = 1.08
        pointAppHere()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val polls = 3
        compose.waitUntil(polls * 6_000L + 5_000L) {
            TickerEngine.state.value.lastUpdate > 0 && TickerEngine.state.value.coins.values.any { it.avgPrice != null }
        }
        Thread.sleep((polls - 1) * TickerEngine.pollIntervalMs)
        compose.waitForIdle()
        println("== screen texts ==")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n -> n.config[SemanticsProperties.Text].forEach { println(it.text) } }
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File("target/screenshots").mkdirs()
        File("target/screenshots/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshots/start.png")
        stub.close()
    }
}
