/*
 * Holds a claim's enrollment, pairing, polling, key and signature values plus device details, in a
 * form kotlinx.serialization can encode.
 */
package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClaimBody(
    @SerialName("enrollment_id") val enrollmentId: String,
    @SerialName("pairing_code") val pairingCode: String,
    @SerialName("poll_secret") val pollSecret: String,
    @SerialName("public_key") val publicKey: String,
    val signature: String,
    @SerialName("installation_id") val installationId: String,
    val name: String,
    val country: String,
    val timezone: String,
    val model: String,
    @SerialName("android_version") val androidVersion: String,
    @SerialName("app_version") val appVersion: String,
)
