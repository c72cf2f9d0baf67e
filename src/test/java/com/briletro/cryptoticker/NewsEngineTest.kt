package com.briletro.cryptoticker

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewsEngineTest {
    private val stub = StubServer().apply { pointAppHere() }

    @After
    fun tearDown() {
        stub.close()
        clearStore()
    }

    @Test
    fun enabledFeedsAreFetchedNewestFirstPerGroup() = runBlocking {
        val t = 1_700_000_000_000L
        stub.news["coindesk"] = listOf(NewsItem("", "Old & slow", "https://a/1", t), NewsItem("", "Fresh", "https://a/2", t + 60_000))
        stub.news["cointelegraph"] = listOf(NewsItem("", "Off by setting", "https://b/1", t + 120_000))
        stub.news["decrypt"] = listOf(NewsItem("", "Extra feed on", "https://c/1", t + 30_000))
        stub.news["bbc_world"] = listOf(NewsItem("", "World item", "https://d/1", t))
        SettingsStore.setDisabledFeeds(app, setOf("cointelegraph"))
        SettingsStore.setEnabledFeeds(app, setOf("decrypt"))
        NewsEngine.kick(app)
        waitFor { NewsEngine.crypto.value.size == 3 }
        assertEquals(listOf("Fresh", "Extra feed on", "Old & slow"), NewsEngine.crypto.value.map { it.title })
        assertEquals(NewsItem("CoinDesk", "Fresh", "https://a/2", t + 60_000, "coindesk"), NewsEngine.crypto.value[0])
        waitFor { NewsEngine.world.value.map { it.title } == listOf("World item") }
    }
}
