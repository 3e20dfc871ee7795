// Stand-in for the device API server, used by tests and README runs.
// It listens on 127.0.0.1 only and keeps everything in memory; it is not the real server.
// The operator methods (enroll, confirm, seatOn, queueJob) do what the web cabinet would do.
package stubs

import app.calsario.protocol.b64
import app.calsario.protocol.b64d
import app.calsario.protocol.iso
import app.calsario.protocol.verifyEnroll
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.HexFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Answers every device API call through one handler that routes on method and path while holding
 * the object's lock, turning each Fail into a JSON error body and each null reply into 204. A
 * device exists only after enroll, bind with a signed 32-byte key, confirm and claim; claim
 * returns a credential and a 24-hour session. The credential authorizes rotate and reconcile, and
 * the session authorizes the remaining device routes. Pulling returns the device's first open job,
 * ready grants only after seatOn, and events count once per event_id, with sent, delivered, failed
 * or unknown closing the job.
 */
class DeviceServer(port: Int = 0) {
    private class Enrollment(val id: String, val pairingCode: String, val pollSecret: String, val accountName: String) {
        val expiresAt: Instant = Instant.now().plus(Duration.ofMinutes(10))
        var publicKey: ByteArray? = null
        var confirmed = false
        var consumed = false
    }

    private class Device(val id: String, val accountName: String, val fingerprint: String) {
        var credential = ""
        var session = ""
        var sessionExpiresAt: Instant = Instant.EPOCH
        var canSend = false
    }

    private class Job(val attemptId: String, val messageId: String, val deviceId: String, val to: String, val text: String, val simId: String) {
        var closed = false
        var grant: JsonObject? = null
        val eventIds = mutableSetOf<String>()
    }

    private class Fail(val status: Int, val code: String) : Exception(code)

    private val random = SecureRandom()
    private val enrollments = mutableMapOf<String, Enrollment>()
    private val devices = mutableMapOf<String, Device>()
    private val jobs = linkedMapOf<String, Job>()
    private val eventList = mutableListOf<JsonObject>()
    private val telemetryList = mutableListOf<JsonObject>()
    private val jobPath = Regex("/device/v1/jobs/([^/]+)/(ready|events)")
    private val empty = JsonObject(emptyMap())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
        start()
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    val events: List<JsonObject> get() = synchronized(this) { eventList.toList() }
    val telemetry: List<JsonObject> get() = synchronized(this) { telemetryList.toList() }

    fun stop() = server.stop(0)

    /** Makes an enrollment and returns its QR text. */
    fun enroll(accountName: String = "Тестовый аккаунт"): String = synchronized(this) {
        val e = Enrollment(hex(12), token(), token(), accountName)
        enrollments[e.id] = e
        buildJsonObject {
            put("v", 1)
            put("enrollment_id", e.id)
            put("pairing_code", e.pairingCode)
            put("poll_secret", e.pollSecret)
        }.toString()
    }

    fun confirm(enrollmentId: String): Unit = synchronized(this) {
        val e = checkNotNull(enrollments[enrollmentId]) { "unknown enrollment" }
        check(e.publicKey != null) { "enrollment is not bound yet" }
        e.confirmed = true
    }

    fun seatOn(deviceId: String): Unit = synchronized(this) {
        checkNotNull(devices[deviceId]) { "unknown device" }.canSend = true
    }

    /** Queues an SMS for the device and returns the attempt id. */
    fun queueJob(deviceId: String, to: String, text: String, simId: String = ""): String = synchronized(this) {
        checkNotNull(devices[deviceId]) { "unknown device" }
        val job = Job(hex(12), hex(12), deviceId, to, text, simId)
        jobs[job.attemptId] = job
        job.attemptId
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val bearer = ex.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim() ?: ""
            val reply = synchronized(this) { route(ex.requestMethod, ex.requestURI.path, bearer, text) }
            (if (reply == null) 204 else 200) to reply
        } catch (f: Fail) {
            f.status to buildJsonObject { put("error", f.code) }
        } catch (_: Exception) {
            500 to buildJsonObject { put("error", "internal") }
        }
        ex.responseHeaders.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
        if (body == null) {
            ex.sendResponseHeaders(status, -1)
        } else {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    /** The answer body, or null for 204; errors are thrown as [Fail]. */
    private fun route(method: String, path: String, bearer: String, text: String): JsonObject? {
        val body by lazy { parse(text) }
        return when ("$method $path") {
            "POST /device/v1/enrollments/bind" -> signed(body).let { (e, key) -> e.publicKey = key; empty }
            "POST /device/v1/enrollments/status" -> status(body)
            "POST /device/v1/enrollments/claim" -> claim(body)
            "GET /device/v1/diagnostics" -> diagnostics(bySession(bearer))
            "POST /device/v1/session" -> newSession(bySession(bearer))
            "POST /device/v1/credentials/rotate" -> rotate(byCredential(bearer))
            "POST /device/v1/heartbeat" -> bySession(bearer).let { empty }
            "POST /device/v1/telemetry" -> bySession(bearer).let { telemetryList += body; empty }
            "GET /device/v1/jobs" -> bySession(bearer).let { d ->
                jobs.values.firstOrNull { it.deviceId == d.id && !it.closed }?.let { jobJson(it) }
            }
            "POST /device/v1/reconcile" -> {
                val device = byCredential(bearer)
                event(device, body.str("attempt_id").ifEmpty { throw Fail(422, "attempt_missing") }, body)
            }
            else -> {
                val match = jobPath.matchEntire(path)
                if (method != "POST" || match == null) throw Fail(404, "not_found")
                val device = bySession(bearer)
                val (attemptId, action) = match.destructured
                if (action == "ready") ready(device, attemptId) else event(device, attemptId, body)
            }
        }
    }

    private fun status(b: JsonObject): JsonObject {
        val e = enrollments[b.str("enrollment_id")]
        if (e == null || e.pollSecret != b.str("poll_secret")) throw Fail(401, "invalid_token")
        val key = e.publicKey
        val status = when {
            e.consumed -> "consumed"
            Instant.now() >= e.expiresAt -> "expired"
            e.confirmed -> "ready"
            key != null -> "waiting_confirmation"
            else -> "pending"
        }
        return buildJsonObject {
            put("status", status)
            put("account_name", e.accountName)
            put("key_fingerprint", if (key == null) "" else fingerprint(key))
            put("expires_at", iso(e.expiresAt))
        }
    }

    private fun claim(b: JsonObject): JsonObject {
        val (e, key) = signed(b)
        if (!e.confirmed) throw Fail(409, "confirmation_required")
        val device = Device(hex(12), e.accountName, fingerprint(key))
        devices[device.id] = device
        e.consumed = true
        return rotate(device)
    }

    /** Common checks of bind and claim; returns the enrollment and the verified public key. */
    private fun signed(b: JsonObject): Pair<Enrollment, ByteArray> {
        val e = enrollments[b.str("enrollment_id")]
        if (e == null || e.pairingCode != b.str("pairing_code") || e.pollSecret != b.str("poll_secret")) {
            throw Fail(401, "invalid_token")
        }
        if (e.consumed) throw Fail(409, "consumed")
        if (Instant.now() >= e.expiresAt) throw Fail(422, "expired")
        val key = try {
            b64d(b.str("public_key")).takeIf { it.size == 32 && verifyEnroll(it, b64d(b.str("signature")), e.id, e.pairingCode) }
        } catch (_: Exception) {
            null
        } ?: throw Fail(401, "invalid_token")
        val bound = e.publicKey
        if (bound != null && !bound.contentEquals(key)) throw Fail(409, "key_bound")
        return e to key
    }

    private fun diagnostics(d: Device) = buildJsonObject {
        put("device_id", d.id)
        put("account_name", d.accountName)
        put("mode", "phone")
        put("activation", if (d.canSend) "active" else "inactive")
        put("can_send", d.canSend)
    }

    private fun newSession(d: Device): JsonObject {
        d.session = token()
        d.sessionExpiresAt = Instant.now().plus(Duration.ofHours(24))
        return buildJsonObject {
            put("device_id", d.id)
            put("session", d.session)
            put("session_expires_at", iso(d.sessionExpiresAt))
        }
    }

    /** New credential and session; also the claim answer. */
    private fun rotate(d: Device): JsonObject {
        d.credential = token()
        newSession(d)
        return buildJsonObject {
            put("device_id", d.id)
            put("account_name", d.accountName)
            put("credential", d.credential)
            put("session", d.session)
            put("session_expires_at", iso(d.sessionExpiresAt))
            put("key_fingerprint", d.fingerprint)
        }
    }

    private fun ready(d: Device, attemptId: String): JsonObject {
        val job = jobOf(d, attemptId)
        if (!d.canSend) throw Fail(403, "not_entitled")
        if (job.closed) throw Fail(409, "grant_closed")
        val now = Instant.now()
        // not_before is a second early: the phone's clock comes from Date headers in whole seconds.
        job.grant = job.grant ?: buildJsonObject {
            put("not_before", iso(now.minusSeconds(1)))
            put("deadline", iso(now.plus(Duration.ofMinutes(5))))
            put("access_until", iso(now.plus(Duration.ofMinutes(5))))
        }
        return jobJson(job)
    }

    private fun event(d: Device, attemptId: String, b: JsonObject): JsonObject {
        val job = jobOf(d, attemptId)
        if (job.eventIds.add(b.str("event_id"))) {
            eventList += JsonObject(b + ("attempt_id" to JsonPrimitive(attemptId)))
            if (b.str("event_type") in setOf("sent", "delivered", "failed", "unknown")) job.closed = true
        }
        return empty
    }

    private fun jobOf(d: Device, attemptId: String): Job =
        jobs[attemptId]?.takeIf { it.deviceId == d.id } ?: throw Fail(404, "not_found")

    /** A job as pull and ready answer it; the grant, once ready gave it, goes along. */
    private fun jobJson(job: Job): JsonObject {
        val until = iso(Instant.now().plus(Duration.ofMinutes(10)))
        return buildJsonObject {
            put("message_id", job.messageId)
            put("attempt_id", job.attemptId)
            put("device_id", job.deviceId)
            put("sim_binding_id", "")
            put("generation", 1)
            put("expires_at", until)
            put("lease_until", until)
            put("to", job.to)
            put("text", job.text)
            put("android_subscription_id", job.simId)
            job.grant?.let { put("grant", it) }
        }
    }

    private fun bySession(token: String): Device =
        devices.values.firstOrNull { token.isNotEmpty() && it.session == token && Instant.now() < it.sessionExpiresAt }
            ?: throw Fail(401, "unauthenticated")

    private fun byCredential(token: String): Device =
        devices.values.firstOrNull { token.isNotEmpty() && it.credential == token } ?: throw Fail(401, "unauthenticated")

    private fun parse(text: String): JsonObject =
        try {
            Json.parseToJsonElement(text) as JsonObject
        } catch (_: Exception) {
            throw Fail(400, "bad_request")
        }

    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

    private fun iso(t: Instant) = iso(t.toEpochMilli())

    private fun token(): String = b64(bytes(32))

    private fun hex(n: Int): String = HexFormat.of().formatHex(bytes(n))

    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    private fun fingerprint(key: ByteArray): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key)).take(16)
}

/** Starts the stand-in on args[0] (default 0: any free port), makes one enrollment and keeps running. */
fun main(args: Array<String>) {
    val server = DeviceServer(args.firstOrNull()?.toInt() ?: 0)
    println(server.url)
    println(server.enroll())
}
