package app.calsario.protocol

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Device API client: enrollment bind, status poll and claim, session and
 * credential upkeep, and the job exchange. Remembers the latest server Date
 * seen in [lastDateMillis].
 *
 * [http] is injectable.
 */
class DeviceClient(
    private val baseUrl: String,
    private val http: HttpTransport = UrlHttp(),
    /** Long-lived session token (renewable via [refreshSession]). */
    var session: String = "",
    /** Rotatable long-lived credential. */
    var credential: String = "",
    /** Latest server Date seen. */
    var lastDateMillis: Long? = null,
) {
    /**
     * Unknown response fields are ignored, null properties are left out of request bodies, and
     * default-valued fields are still sent.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    /** Submit the signed bind. */
    fun bind(qr: PairingQr, publicKey: String, signature: String) {
        val body = json.encodeToString(
            BindBody(qr.enrollmentId, qr.pairingCode, qr.pollSecret, publicKey, signature)
        )
        // Enrollment calls carry no bearer token; the poll secret in the body is the authority.
        post("/device/v1/enrollments/bind", "", body)
    }

    /** Read status under poll-secret authority. */
    fun status(qr: PairingQr): StatusView {
        val body = json.encodeToString(StatusBody(qr.enrollmentId, qr.pollSecret))
        return decode(post("/device/v1/enrollments/status", "", body))
    }

    /** Claim the enrollment and receive the long-lived credential. */
    fun claim(qr: PairingQr, publicKey: String, signature: String, fields: ClaimFields): ClaimResult {
        val body = json.encodeToString(
            ClaimBody(
                qr.enrollmentId, qr.pairingCode, qr.pollSecret, publicKey, signature,
                fields.installationId, fields.name, fields.country, fields.timezone,
                fields.model, fields.androidVersion, fields.appVersion,
            )
        )
        return decode(post("/device/v1/enrollments/claim", "", body))
    }

    /** Fetch device diagnostics. */
    fun diagnostics(): Diagnostics =
        decode(call("GET", "/device/v1/diagnostics", session))

    /** Renew the session and adopt the new token. */
    fun refreshSession(): SessionTicket {
        val ticket = decode<SessionTicket>(call("POST", "/device/v1/session", session, body = "{}"))
        session = ticket.session
        return ticket
    }

    /** Rotate the long-lived credential and adopt the new one (and session). */
    fun rotateCredential(): ClaimResult {
        // Authorised by the credential, not the session; both are replaced from the response.
        val result = decode<ClaimResult>(call("POST", "/device/v1/credentials/rotate", credential, body = "{}"))
        credential = result.credential
        session = result.session
        return result
    }

    /** Operational heartbeat. */
    fun heartbeat(observedAt: String) {
        call("POST", "/device/v1/heartbeat", session, body = json.encodeToString(Observed(observedAt)))
    }

    /** Report SIM telemetry. */
    fun telemetry(observedAt: String, sims: List<SimReport>) {
        call("POST", "/device/v1/telemetry", session,
            body = json.encodeToString(TelemetryBody(observedAt, sims)))
    }

    /** Pull at most one SMS send task: null when none (204 or empty body). */
    fun pull(): Job? {
        val r = call("GET", "/device/v1/jobs", session, allowNoContent = true)
        // A literal JSON null also decodes to no job.
        return if (r.code == 204 || r.body.isBlank()) null else json.decodeFromString<Job?>(r.body)
    }

    /** Report readiness with the segment count and receive the job. */
    fun ready(attemptId: String, segmentCount: Int): Job {
        // segmentCount is an Int, so the hand-built body is always valid JSON, e.g.
        // {"segment_count":3}.
        val r = call("POST", "/device/v1/jobs/$attemptId/ready", session,
            body = """{"segment_count":$segmentCount}""")
        return decode(r)
    }

    /** Post an attempt event. */
    fun postEvent(attemptId: String, event: DeviceEvent) {
        call("POST", "/device/v1/jobs/$attemptId/events", session, body = json.encodeToString(event))
    }

    /** Send an event for reconciliation, authorised by the long-lived credential. */
    fun reconcile(event: DeviceEvent) {
        call("POST", "/device/v1/reconcile", credential, body = json.encodeToString(event))
    }

    private fun post(path: String, token: String, body: String): HttpResponse =
        call("POST", path, token, body = body)

    private fun call(method: String, path: String, token: String, body: String? = null, allowNoContent: Boolean = false): HttpResponse {
        val resp = http.exchange(baseUrl, HttpRequest(method, path, token, body))
        // Runs before any status check, so error and redirect responses also update it; a response
        // without a Date keeps the previous value.
        resp.dateMillis?.let { lastDateMillis = it }
        // Redirects are never followed; any 3xx becomes an ApiException with code "redirect".
        if (resp.code in 300..399) throw ApiException(resp.code, "redirect")
        if (resp.code == 204 && allowNoContent) return resp
        if (resp.code !in 200..299) throw errorOf(resp)
        return resp
    }

    private inline fun <reified T> decode(resp: HttpResponse): T = json.decodeFromString(resp.body)

    private fun errorOf(resp: HttpResponse): ApiException {
        // A non-JSON error body must still produce an ApiException, so parse failures fall back to
        // the default ErrorBody.
        val body = try {
            json.decodeFromString<ErrorBody>(resp.body)
        } catch (_: Exception) {
            ErrorBody()
        }
        // A blank or unparseable error body falls back to the HTTP status, e.g. 503 gives
        // "http_503".
        val code = body.error.ifBlank { "http_${resp.code}" }
        return ApiException(resp.code, code, resp.retryAfterSeconds)
    }
}

/**
 * Current server time, extrapolated from a server timestamp sample. [dateMillis]
 * is the sampled server time as Unix epoch milliseconds, [localNow] is the device
 * clock now and [sampledAt] is the device clock when the sample was taken.
 *
 * Returns null whenever there is no usable sample, the clock ran backwards, or
 * the sample is older than [maxAgeMillis].
 */
fun serverNow(dateMillis: Long?, localNow: Long, sampledAt: Long, maxAgeMillis: Long = 120_000): Long? {
    if (dateMillis == null || dateMillis <= 0L) return null
    if (localNow < sampledAt) return null
    val age = localNow - sampledAt
    // An age exactly equal to maxAgeMillis is still accepted.
    if (age > maxAgeMillis) return null
    // Age is added so the sample moves forward with the device clock: 1_000_000 sampled 5_000 ms
    // ago gives 1_005_000.
    return dateMillis + age
}

/** ISO-8601 UTC instant with second precision. */
fun iso(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).truncatedTo(ChronoUnit.SECONDS).toString()
