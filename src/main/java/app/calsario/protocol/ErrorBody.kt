/*
 * Internal serializable error payload; both fields default to empty when absent.
 */
package app.calsario.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(val error: String = "", val message: String = "")
