/*
 * Serializable body: an observed_at string plus a list of SimReport entries.
 */
package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TelemetryBody(
    @SerialName("observed_at") val observedAt: String,
    val sims: List<SimReport>,
)
