/*
 * Carries three string values decoded by kotlinx.serialization, where each field may be missing
 * from the input and then takes its default.
 */
package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties read snake_case keys on the wire, while deadline uses its own name.
 */
@Serializable
data class Grant(
    @SerialName("not_before") val notBefore: String = "",
    val deadline: String = "",
    @SerialName("access_until") val accessUntil: String = "",
)
