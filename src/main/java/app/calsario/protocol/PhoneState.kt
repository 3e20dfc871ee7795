package app.calsario.protocol

import kotlinx.serialization.Serializable

/**
 * Enrollment and gateway state of this phone. Every field has a default, so missing keys decode
 * to an empty state.
 */
@Serializable
data class PhoneState(
    val installationId: String = "",
    val publicKey: String = "",
    val privateKey: String = "",
    val server: String = "https://relay-host.example",
    val deviceId: String = "",
    val accountName: String = "",
    val credential: String = "",
    val session: String = "",
    val sessionExpiresAt: String = "",
    val deviceName: String = "",
    val country: String = "",
    val gatewayEnabled: Boolean = false,
    val userPaused: Boolean = false,
)
