package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Observed-at timestamp payload. */
@Serializable
internal data class Observed(@SerialName("observed_at") val observedAt: String)
