package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A minted session ticket. */
@Serializable
data class SessionTicket(
    @SerialName("device_id") val deviceId: String = "",
    val session: String = "",
    @SerialName("session_expires_at") val sessionExpiresAt: String = "",
)
