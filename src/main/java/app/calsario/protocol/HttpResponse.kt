package app.calsario.protocol

/**
 * The subset of a gateway HTTP response that is kept.
 *
 * [dateMillis] is the response date as epoch milliseconds, or null when not known.
 * [retryAfterSeconds] is the retry hint in whole seconds, or null when absent. [body] is the raw
 * response text.
 */
data class HttpResponse(
    val code: Int,
    val body: String,
    val dateMillis: Long? = null,
    val retryAfterSeconds: Int? = null,
)
