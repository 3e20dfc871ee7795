package app.calsario.protocol

import kotlinx.serialization.json.Json

/**
 * Extra keys in the payload are ignored rather than failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Parse the scanned or pasted QR payload. The JSON is lifted out of surrounding text by its outer
 * braces before decoding. Anything that is not exactly the v1 enrollment QR fails with 422.
 */
@Throws(ApiException::class)
fun parsePairing(raw: String): PairingQr {
    val trimmed = raw.trim()
    val start = trimmed.indexOf('{')
    // lastIndexOf keeps nested objects inside the slice; a missing brace or a '}' before the first
    // '{' is rejected.
    val end = trimmed.lastIndexOf('}')
    if (start < 0 || end <= start) throw ApiException(422, "qr_invalid")
    val pairing = try {
        json.decodeFromString(PairingQr.serializer(), trimmed.substring(start, end + 1))
    } catch (_: Exception) {
        throw ApiException(422, "qr_invalid")
    }
    if (pairing.v != 1 || pairing.enrollmentId.isBlank() || pairing.pairingCode.isBlank() ||
        pairing.pollSecret.isBlank()
    ) {
        throw ApiException(422, "qr_invalid")
    }
    if (pairing.pairingCode.length > 200 || pairing.pollSecret.length > 200 ||
        pairing.enrollmentId.length > 80
    ) {
        throw ApiException(422, "qr_invalid")
    }
    return pairing
}

/** Enrollment message bytes: a fixed prefix, the enrollment id and the pairing code, newline-separated. */
fun enrollMessage(enrollmentId: String, pairingCode: String): ByteArray =
    "calsario-enroll-v1\n$enrollmentId\n$pairingCode".toByteArray()
