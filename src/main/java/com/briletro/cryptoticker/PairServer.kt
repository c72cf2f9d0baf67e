/*
 * Runs a small HTTP server on an IO coroutine that lets a phone push settings to this device,
 * handling one client at a time. start opens a socket on a free port, advertises it over NSD, and
 * passes each accepted client to handle. handle parses the request and answers through respond. A
 * POST is accepted if it carries the current code from newCode or the token stored in the "pair"
 * prefs; on success the token is saved, the settings are applied and status is updated. The code
 * and failedCodeAttempts are shared between the UI side and the server loop.
 */
package com.briletro.cryptoticker

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.core.content.edit
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Klein HTTP-endpoint waarmee instellingen naar dit device gepusht kunnen worden.
 *
 * - Code: 4 cijfers, geldig voor één koppeling.
 * - NSD: adverteert `_cryptoticker._tcp.` op de automatisch toegewezen poort.
 * - Toegestaan: mét de app-code (verse koppeling) of mét de token uit SharedPrefs
 *   (eerder gekoppeld).
 */
object PairServer {
    /**
     * Current pairing code, or null when none is active; it is set by newCode and cleared by
     * clearCode, by a successful code pairing, or after too many misses.
     */
    val code = MutableStateFlow<String?>(null)
    /** UI-regel: status van de laatste sync. */
    val status = MutableStateFlow("")

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var nsd: NsdManager? = null
    private var regListener: NsdManager.RegistrationListener? = null
    private var serverSocket: ServerSocket? = null

    /** Aantal foute pogingen met de huidige code; daarna vervalt de code. */
    private const val MAX_CODE_ATTEMPTS = 5
    /**
     * Volatile so that a reset by newCode is seen by the server loop that increments it.
     */
    @Volatile private var failedCodeAttempts = 0

    fun start(context: Context) {
        // A second call while the loop is running is ignored, so only one server socket exists.
        if (job?.isActive == true) return
        val app = context.applicationContext
        job = scope.launch {
            try {
                // Port 0 lets the system pick a free port, and that port is then advertised over
                // NSD.
                val socket = ServerSocket(0)
                serverSocket = socket
                registerNsd(app, socket.localPort)
                // isActive is only checked between clients, because accept blocks until someone
                // connects.
                while (isActive) {
                    val client = socket.accept()
                    runCatching { handle(app, client) }   // één kapot verzoek mag de server niet neerhalen
                    // Each client is closed after its single response, which matches the
                    // Connection: close header sent by respond.
                    runCatching { client.close() }
                }
            } catch (_: Exception) {
                // socket- of netwerkfout -> server stopt stil
            }
        }
    }

    /** Nieuwe code voor deze koppelsessie. */
    fun newCode(): String =
        (1000..9999).random(SecureRandom().asKotlinRandom()).toString().also {
            // A fresh code restarts the miss counter, so each code gets its own five attempts.
            failedCodeAttempts = 0
            code.value = it
        }

    /** Ongebruikte code weghalen. */
    fun clearCode() { code.value = null }

    private fun registerNsd(context: Context, localPort: Int) {
        try {
            val info = NsdServiceInfo().apply {
                // The model name is cut to 20 characters to keep the advertised service name
                // short.
                serviceName = "CryptoTicker ${Build.MODEL.take(20)}"
                serviceType = NSD_TYPE
                port = localPort
            }
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(i: NsdServiceInfo) {}
                override fun onRegistrationFailed(i: NsdServiceInfo, err: Int) {}
                override fun onServiceUnregistered(i: NsdServiceInfo) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo, err: Int) {}
            }
            regListener = listener
            nsd = (context.getSystemService(Context.NSD_SERVICE) as NsdManager)
                .also { it.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
        } catch (_: Exception) {
        }
    }

    private fun handle(context: Context, client: Socket) {
        // A 5-second read timeout keeps a silent client from stalling the loop, and the timeout
        // exception lands in the runCatching in start.
        client.soTimeout = 5000
        val reader = client.getInputStream().bufferedReader()
        // If the connection ends before a request line arrives, nothing is answered.
        val requestLine = reader.readLine() ?: return
        var contentLength = 0
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isBlank()) break
            if (line.startsWith("Content-Length:", ignoreCase = true)) {
                // A missing or non-numeric value leaves the length at 0, so no body is read.
                contentLength = line.substringAfter(':').trim().toIntOrNull() ?: 0
            }
        }
        // Bodies from 1 byte up to 256 KiB are read; anything else becomes "", which POST
        // /settings then rejects with 400 because it is not valid JSON.
        val body = if (contentLength in 1..256 * 1024) {
            val buf = CharArray(contentLength)
            var read = 0
            // Content-Length counts UTF-8 bytes, and a char can take more than one of them.
            while (String(buf, 0, read).toByteArray().size < contentLength) {
                // Reads at most the remaining char slots, so buf never overflows; for a body "é"
                // with length 2, the loop stops after one char because that char is 2 UTF-8 bytes.
                val n = reader.read(buf, read, contentLength - read)
                // At end of stream, whatever part was received is used as the body.
                if (n < 0) break
                read += n
            }
            String(buf, 0, read)
        } else ""

        val out = client.getOutputStream()
        val prefs = context.getSharedPreferences("pair", Context.MODE_PRIVATE)
        when {
            // Prefix match on the request line, so anything after /ping still reaches this branch.
            requestLine.startsWith("GET /ping") ->
                respond(out, """{"app":"cryptoticker","naam":"${Build.MODEL}"}""")

            requestLine.startsWith("POST /settings") -> {
                // Invalid JSON gets a 400 before any code or token check, so it does not count as
                // a failed attempt.
                val json = runCatching { JSONObject(body) }.getOrNull()
                    ?: return respond(out, """{"ok":false,"fout":"geen json"}""", "400 Bad Request")

                val storedToken = prefs.getString("token", null)
                // optString gives "" for a missing field, which never equals a 4-digit code.
                val codeOk = code.value != null && json.optString("code") == code.value
                // The token path only works after an earlier pairing has stored a token.
                val tokenOk = storedToken != null && json.optString("token") == storedToken
                if (!codeOk && !tokenOk) {
                    // Misses only count while a code exists; the fifth wrong attempt clears the
                    // code, and later ones are not counted until newCode.
                    if (code.value != null && ++failedCodeAttempts >= MAX_CODE_ATTEMPTS) {
                        code.value = null                   // te veel foute pogingen: nieuwe code nodig
                    }
                    return respond(out, """{"ok":false,"fout":"code onjuist"}""", "403 Forbidden")
                }

                // An already stored token is reused, so every paired sender receives the same
                // token.
                val token = storedToken ?: UUID.randomUUID().toString()
                val van = json.optString("van", "telefoon")
                // Token and sender name are saved even when the request has no settings object.
                prefs.edit { putString("token", token).putString("telefoon", van) }

                // Blocks this IO thread until SettingsStore.applyRemote returns, so the reply is
                // only sent after that call.
                json.optJSONObject("settings")?.let { runBlocking { SettingsStore.applyRemote(context, it) } }
                if (codeOk) code.value = null               // code is eenmalig; daarna geldt de token
                status.value = context.getString(
                    R.string.paired_status, van, Fmt.time(System.currentTimeMillis()),
                )
                // The returned token lets the sender authenticate later without a code.
                respond(out, """{"ok":true,"token":"$token"}""")
            }

            else -> respond(out, """{"ok":false}""", "404 Not Found")
        }
    }

    private fun respond(out: OutputStream, body: String, status: String = "200 OK") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // Content-Length is the UTF-8 byte count of the body, for example 2 for "é", not its
        // character count.
        out.write("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.flush()
    }

}
