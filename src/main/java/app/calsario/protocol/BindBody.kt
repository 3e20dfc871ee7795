/*
 * JSON request body whose snake_case keys come from SerialName, while signature keeps its property
 * name as its key.
 */
package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class BindBody(
    @SerialName("enrollment_id") val enrollmentId: String,
    @SerialName("pairing_code") val pairingCode: String,
    @SerialName("poll_secret") val pollSecret: String,
    @SerialName("public_key") val publicKey: String,
    val signature: String,
)
