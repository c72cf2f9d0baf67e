package com.briletro.cryptoticker

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * Starts PairServer anew (the object outlives Robolectric's per-test NSD reset) and resolves its
 * registered service, as mDNS would, to 127.0.0.1 and its port.
 */
fun startTvAndResolve(): PairClient.Tv {
    fun <T> field(name: String) = PairServer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(PairServer) as T?
    field<java.net.ServerSocket>("serverSocket")?.close()
    field<kotlinx.coroutines.Job>("job")?.let { runBlocking { it.join() } }
    PairServer.start(app)
    val shadow = shadowOf(app.getSystemService(NsdManager::class.java))
    val key = NsdServiceInfo().apply { serviceName = "CryptoTicker ${android.os.Build.MODEL.take(20)}"; serviceType = "_cryptoticker._tcp." }
    waitFor { shadow.getRegistrationListener(key) != null }
    val info = shadow.getRegisteredServiceInfo(shadow.getRegistrationListener(key))!!
    info.host = InetAddress.getByName("127.0.0.1")
    shadow.getDiscoveryListeners("_cryptoticker._tcp.")?.forEach { it.onServiceFound(info) }
    shadow.getResolveListeners(info)?.forEach { it.onServiceResolved(info) }
    return PairClient.Tv(info.serviceName, "127.0.0.1", info.port)
}

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @After
    fun tearDown() {
        PairClient.unpair(app)
        clearStore()
    }

    @Test
    fun phonePairsWithCodeThenSyncsWithToken() = runBlocking {
        val tv = startTvAndResolve()
        val code = PairServer.newCode()
        assertTrue(PairClient.push(app, Settings(thresholdPct = 2.0, currency = "EUR"), tv, code))
        assertEquals(tv.name, PairClient.pairedName(app))
        assertNull(PairServer.code.value)   // the code is single use
        assertEquals(Settings(thresholdPct = 2.0, currency = "EUR"), SettingsStore.flow(app).first())
        assertTrue(PairClient.push(app, Settings(soundOn = false)))   // token only, stored TV
        assertFalse(SettingsStore.flow(app).first().soundOn)
        assertEquals(true, PairClient.linkOk.value)
    }

    @Test
    fun phoneNameWithAccentsPairs() = runBlocking {
        val tv = startTvAndResolve()
        ShadowBuild.setModel("Téléfoon van Zoë")   // the body's byte length exceeds its char count
        assertTrue(PairClient.push(app, Settings(currency = "EUR"), tv, PairServer.newCode()))
        assertEquals("EUR", SettingsStore.flow(app).first().currency)
    }

    @Test
    fun wrongCodeIsRefusedAndTheFifthClearsIt() {
        val tv = startTvAndResolve()
        val code = PairServer.newCode()
        val wrong = if (code == "1234") "4321" else "1234"
        repeat(4) { assertFalse(PairClient.push(app, Settings(), tv, wrong)) }
        assertEquals(app.getString(R.string.code_wrong), PairClient.status.value)
        assertEquals(code, PairServer.code.value)
        assertFalse(PairClient.push(app, Settings(), tv, wrong))
        assertNull(PairServer.code.value)
        assertFalse(PairClient.push(app, Settings(), tv, code))
        assertNull(PairClient.pairedName(app))
    }
}
