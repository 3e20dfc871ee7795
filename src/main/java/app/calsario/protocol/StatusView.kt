package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a poll may report. Every field is optional: a field that is not sent
 *  simply keeps its default. */
@Serializable
data class StatusView(
    val status: String = "",
    @SerialName("account_name") val accountName: String = "",
    @SerialName("key_fingerprint") val keyFingerprint: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
)
