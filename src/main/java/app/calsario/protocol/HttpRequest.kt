package app.calsario.protocol

/**
 * A neutral representation of one gateway HTTP request, independent of how it is sent.
 * [path] is the URL path of the request. [body] is the raw request body, or null for an empty
 * body. [bearer] is the raw bearer parameter, empty when the request carries none.
 */
data class HttpRequest(
    val method: String,
    val path: String,
    val bearer: String = "",
    val body: String? = null,
)
