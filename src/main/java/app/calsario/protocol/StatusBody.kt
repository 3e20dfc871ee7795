/*
 * Serializable body pairing an enrollment id with its poll secret, under snake_case keys.
 */
package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class StatusBody(
    @SerialName("enrollment_id") val enrollmentId: String,
    @SerialName("poll_secret") val pollSecret: String,
)
