package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** QR pairing payload. */
@Serializable
data class PairingQr(
    val v: Int = 0,
    @SerialName("enrollment_id") val enrollmentId: String = "",
    @SerialName("pairing_code") val pairingCode: String = "",
    @SerialName("poll_secret") val pollSecret: String = "",
)
