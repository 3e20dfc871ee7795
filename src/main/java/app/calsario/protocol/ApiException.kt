/*
 * Error with a status, a code that is also its message, and an optional retry delay.
 */
package app.calsario.protocol

class ApiException(
    val status: Int,
    val code: String,
    val retryAfterSeconds: Int? = null,
) : Exception(code)
