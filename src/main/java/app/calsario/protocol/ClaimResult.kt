package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Claim (and credential rotation) response: device identity, long-lived credential and session. */
@Serializable
data class ClaimResult(
    @SerialName("device_id") val deviceId: String = "",
    @SerialName("account_name") val accountName: String = "",
    val credential: String = "",
    val session: String = "",
    @SerialName("session_expires_at") val sessionExpiresAt: String = "",
    @SerialName("key_fingerprint") val keyFingerprint: String = "",
)
