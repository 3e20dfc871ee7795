/*
 * Models one device event for kotlinx.serialization, mapping the camelCase properties to
 * snake_case JSON keys.
 */
package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires event_id, event_type, sequence and observed_at; when the attempt, segment or
 * error_code keys are absent, those properties take their declared defaults.
 */
@Serializable
data class DeviceEvent(
    @SerialName("attempt_id") val attemptId: String? = null,
    @SerialName("event_id") val eventId: String,
    @SerialName("event_type") val eventType: String,
    val sequence: Long,
    @SerialName("observed_at") val observedAt: String,
    @SerialName("segment_index") val segmentIndex: Int? = null,
    @SerialName("segment_count") val segmentCount: Int? = null,
    @SerialName("error_code") val errorCode: String = "",
)
