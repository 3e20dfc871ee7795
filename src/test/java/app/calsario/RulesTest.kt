package app.calsario

import android.app.Application
import android.content.Intent
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import app.calsario.data.Gate
import app.calsario.loop.GatewayLoop
import app.calsario.loop.Modem
import app.calsario.loop.PendingEvent
import app.calsario.loop.SendChoice
import app.calsario.loop.chooseSend
import app.calsario.loop.chooseSubscription
import app.calsario.protocol.ApiException
import app.calsario.protocol.ClaimFields
import app.calsario.protocol.DeviceClient
import app.calsario.protocol.DeviceEvent
import app.calsario.protocol.HttpRequest
import app.calsario.protocol.HttpResponse
import app.calsario.protocol.HttpTransport
import app.calsario.protocol.PairingQr
import app.calsario.protocol.b64d
import app.calsario.protocol.backoffMillis
import app.calsario.protocol.epochMillis
import app.calsario.protocol.generateDeviceKey
import app.calsario.protocol.normalizeServer
import app.calsario.protocol.parsePairing
import app.calsario.protocol.serverNow
import app.calsario.protocol.signEnroll
import app.calsario.protocol.verifyEnroll
import app.calsario.telephony.ACTION_DELIVERED
import app.calsario.telephony.ACTION_SENT
import app.calsario.telephony.EXTRA_ATTEMPT
import app.calsario.telephony.EXTRA_COUNT
import app.calsario.telephony.EXTRA_INDEX
import app.calsario.telephony.SmsResultReceiver
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.function.ThrowingRunnable
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: send policy, pairing input, server address, clock, client errors, the loop's paths. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Answers each request with the next answer and keeps what was sent. */
    private class Replies(vararg answers: HttpResponse) : HttpTransport {
        private val queue = ArrayDeque(answers.toList())
        val sent = mutableListOf<HttpRequest>()
        override fun exchange(baseUrl: String, request: HttpRequest) = queue.removeFirst().also { sent += request }
    }

    private val noModem = object : Modem {
        override fun segmentCount(subscriptionId: String, text: String) = 1
        override fun send(subscriptionId: String, to: String, text: String, attemptId: String, parts: Int) = error("not to be sent")
    }

    private fun code(call: ThrowingRunnable) = assertThrows(ApiException::class.java, call).code

    private fun body(request: HttpRequest) = Json.parseToJsonElement(request.body!!).jsonObject

    @Before
    fun reset() = resetGate()

    @Test
    fun sendChoiceChecksStartedClockExpiryThenWait() {
        assertEquals(SendChoice.AlreadyStarted, chooseSend(true, null, 0, 0))
        assertEquals(SendChoice.Untrusted, chooseSend(false, null, 0, 5_000))
        assertEquals(SendChoice.Untrusted, chooseSend(false, 0, 0, 5_000))
        assertEquals(SendChoice.Expired, chooseSend(false, 1_000, 0, 0))
        assertEquals(SendChoice.Expired, chooseSend(false, 5_000, 9_000, 5_000))
        assertEquals(SendChoice.Wait, chooseSend(false, 1_000, 2_000, 5_000))
        assertEquals(SendChoice.Send, chooseSend(false, 2_000, 2_000, 5_000))
        assertEquals(SendChoice.Send, chooseSend(false, 2_000, 0, 5_000))
    }

    @Test
    fun subscriptionIsTheRequestedActiveOneOrTheOnlyOne() {
        assertEquals("2", chooseSubscription(" 2 ", listOf("1", "2")))
        assertNull(chooseSubscription("3", listOf("1")))
        assertEquals("1", chooseSubscription("", listOf("1")))
        assertNull(chooseSubscription("", listOf("1", "2")))
        assertNull(chooseSubscription("", emptyList()))
    }

    @Test
    fun pairingQrIsLiftedFromTextAndChecked() {
        val fields = """"enrollment_id":"e1","pairing_code":"p1","poll_secret":"s1""""
        assertEquals(PairingQr(1, "e1", "p1", "s1"), parsePairing("QR: {\"v\":1,$fields,\"more\":{\"a\":1}} end"))
        for (bad in listOf("", "} {", "{\"v\":1,", "{\"v\":2,$fields}", "{\"v\":1,$fields,\"pairing_code\":\" \"}",
            "{\"v\":1,$fields,\"enrollment_id\":\"${"e".repeat(81)}\"}")) {
            assertEquals(bad, "qr_invalid", code { parsePairing(bad) })
        }
    }

    @Test
    fun serverIsABareHttpsOriginOrAnAllowedTestHttpOne() {
        assertEquals("https://calsario.example", normalizeServer(" ", false))
        assertEquals("https://cab.test:8443", normalizeServer("HTTPS://Cab.Test:8443/", false))
        assertEquals("http://127.0.0.1:8080", normalizeServer("http://127.0.0.1:8080", true))
        assertEquals("server_insecure", code { normalizeServer("http://127.0.0.1:8080", false) })
        assertEquals("server_insecure", code { normalizeServer("http://eu.calsario.example", true) })
        for (bad in listOf("https://cab.test/path", "https://user@cab.test", "https://cab.test?a=1", "ftp://cab.test", "not a url")) {
            assertEquals(bad, "server_invalid", code { normalizeServer(bad, false) })
        }
    }

    @Test
    fun clockReadsIsoTimesAndMovesServerTimeOn() {
        assertEquals(1_700_000_000_000, epochMillis(" 2023-11-14T22:13:20Z "))
        assertEquals(0, epochMillis("2001-09-08T00:00:00Z"))
        assertEquals(0, epochMillis("вчера"))
        assertEquals(1_005_000L, serverNow(1_000_000, 15_000, 10_000))
        assertEquals(1_120_000L, serverNow(1_000_000, 120_000, 0))
        assertNull(serverNow(1_000_000, 120_001, 0))
        assertNull(serverNow(1_000_000, 9_000, 10_000))
        assertNull(serverNow(0, 1, 0))
    }

    @Test
    fun backoffDoublesUpToAMinuteLessAtMostAQuarter() {
        val noJitter = object : Random() {
            override fun nextBits(bitCount: Int) = 0
        }
        assertEquals(1_000L, backoffMillis(-1, noJitter))
        assertEquals(8_000L, backoffMillis(3, noJitter))
        assertEquals(60_000L, backoffMillis(9, noJitter))
        assertTrue(backoffMillis(3) in 6_000L..8_000L)
    }

    @Test
    fun enrollSignatureHoldsOnlyForItsKeyAndCode() {
        val key = generateDeviceKey()
        val signature = b64d(signEnroll(key.seed, "e1", "p1"))
        assertTrue(verifyEnroll(key.publicRaw, signature, "e1", "p1"))
        assertFalse(verifyEnroll(key.publicRaw, signature, "e1", "p2"))
        assertFalse(verifyEnroll(generateDeviceKey().publicRaw, signature, "e1", "p1"))
    }

    @Test
    fun clientSendsClaimKeysAndTurnsAnswersIntoErrors() {
        val http = Replies(
            HttpResponse(200, """{"device_id":"d1","session":"s1"}"""),
            HttpResponse(302, "", dateMillis = 5_000),
            HttpResponse(503, "<html>", retryAfterSeconds = 7),
            HttpResponse(401, """{"error":"unauthenticated"}"""),
            HttpResponse(204, ""),
            HttpResponse(200, "null"),
        )
        val client = DeviceClient("https://cab.test", http)
        val claim = client.claim(PairingQr(1, "e1", "p1", "s1"), "pub", "sig", ClaimFields("i1", "Имя", "RU", "UTC", "Pixel", "15", "0.1.1"))
        assertEquals("d1", claim.deviceId)
        val sent = body(http.sent[0])
        assertEquals(listOf("Имя", "Pixel", "15", "0.1.1"), listOf("name", "model", "android_version", "app_version").map { sent[it]!!.jsonPrimitive.content })
        client.session = claim.session
        assertEquals("redirect", code { client.diagnostics() })
        assertEquals(5_000L, client.lastDateMillis)
        val busy = assertThrows(ApiException::class.java) { client.heartbeat("t") }
        assertEquals("http_503" to 7, busy.code to busy.retryAfterSeconds)
        assertEquals(5_000L, client.lastDateMillis)
        assertEquals("unauthenticated", code { client.pull() })
        assertNull(client.pull())
        assertNull(client.pull())
        assertEquals("s1", http.sent.last().bearer)
    }

    @Test
    fun flushKeepsQueueOrderFallsBackToReconcileAndStopsAtAFailure() {
        val book = Gate.book(app)
        for ((id, sequence) in listOf("e2" to 2L, "e1" to 1L, "e3" to 3L)) {
            book.enqueue(PendingEvent("a1", DeviceEvent(eventId = id, eventType = "sent", sequence = sequence, observedAt = "t")))
        }
        val http = Replies(HttpResponse(500, ""), HttpResponse(200, "{}"), HttpResponse(503, ""), HttpResponse(503, ""))
        GatewayLoop(DeviceClient("https://cab.test", http, "s1", "c1"), book, noModem) { emptyList() }.flush()
        assertEquals(listOf("/device/v1/jobs/a1/events", "/device/v1/reconcile", "/device/v1/jobs/a1/events", "/device/v1/reconcile"), http.sent.map { it.path })
        assertEquals("c1" to "a1", http.sent[1].bearer to body(http.sent[1])["attempt_id"]!!.jsonPrimitive.content)
        assertEquals(listOf("e2", "e3"), book.pending().map { it.event.eventId })
    }

    @Test
    fun tickPathsForSimsClockExpiryAndStartedAttempts() {
        val book = Gate.book(app)
        val failed = HttpResponse(500, "")
        fun tick(job: String, sims: List<String> = listOf("1"), now: Long? = 2_000_000_000_000, vararg flush: HttpResponse) =
            GatewayLoop(DeviceClient("https://cab.test", Replies(*flush, HttpResponse(200, job))), book, noModem) { sims }.tick(now, true)
        val job = """{"attempt_id":"a1","to":"+79001234567","text":"Привет""""
        assertEquals("sim_ambiguous", tick("$job}", listOf("1", "2")))
        assertEquals("sim_missing", tick("$job,\"android_subscription_id\":\"9\"}"))
        assertEquals("clock", tick("$job}", now = null))
        assertEquals("•••• 4567", book.get("a1")?.maskedTo)
        val late = """$job,"grant":{"deadline":"2020-01-01T00:00:00Z"}}"""
        assertEquals("expired", tick(late))
        assertEquals("unknown" to 1L, book.pending().single().event.let { it.eventType to it.sequence })
        assertEquals("unknown", book.get("a1")?.state)
        book.markStarted("a2")
        assertEquals("already_started", tick(late.replace("a1", "a2"), flush = arrayOf(failed, failed)))
        assertEquals("already_started", tick(late.replace("a1", "a2"), flush = arrayOf(failed, failed)))
        assertEquals(1, book.pending().count { it.attemptId == "a2" })
    }

    @Test
    fun smsReportsBecomeStatusesWithErrorCodes() {
        fun report(action: String, result: Int, attempt: String) {
            val intent = Intent(app, SmsResultReceiver::class.java).setAction(action)
                .putExtra(EXTRA_ATTEMPT, attempt).putExtra(EXTRA_INDEX, 1).putExtra(EXTRA_COUNT, 2)
            app.sendOrderedBroadcast(intent, null, null, null, result, null, null)
            waitFor { Gate.book(app).get(attempt) != null }
        }
        report(ACTION_SENT, SmsManager.RESULT_ERROR_RADIO_OFF, "a1")
        report(ACTION_DELIVERED, SmsManager.RESULT_ERROR_GENERIC_FAILURE, "a2")
        val book = Gate.book(app)
        assertEquals("failed" to "radio_off", book.get("a1")!!.let { it.state to it.errorCode })
        assertTrue(book.get("a2")!!.unknownQueued)
        val failed = book.pending().first { it.attemptId == "a1" }.event
        assertEquals(listOf("failed", "radio_off", "1", "2"), listOf(failed.eventType, failed.errorCode, "${failed.segmentIndex}", "${failed.segmentCount}"))
    }
}
