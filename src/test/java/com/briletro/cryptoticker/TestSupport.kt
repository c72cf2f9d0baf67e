package com.briletro.cryptoticker

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking

val app: Context get() = ApplicationProvider.getApplicationContext()

/** The DataStore is one per JVM: tests that write it clear it afterwards. */
fun clearStore() {
    runBlocking { app.dataStore.edit { it.clear() } }
}

fun waitFor(ms: Long = 10_000, what: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** A private member of TickerEngine (its history, cooldowns, exchange health). */
@Suppress("UNCHECKED_CAST")
fun <T> engineField(name: String): T =
    TickerEngine::class.java.getDeclaredField(name).apply { isAccessible = true }.get(TickerEngine) as T

/** Runs TickerEngine's own private tick once. */
fun tick() = runBlocking {
    val m = TickerEngine::class.java.getDeclaredMethod("tick", Context::class.java, Continuation::class.java)
    m.isAccessible = true
    suspendCoroutineUninterceptedOrReturn<Any?> { m.invoke(TickerEngine, app, it) }
}
