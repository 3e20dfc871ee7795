package app.calsario.protocol

import java.io.IOException
import java.net.URISyntaxException

/**
 * The neutral HTTP transport requests are sent through.
 *
 * [exchange] sends [request] against `baseUrl` and returns the response. Failures to complete
 * the exchange are signalled by throwing [IOException] or [URISyntaxException].
 */
interface HttpTransport {
    @Throws(IOException::class, URISyntaxException::class)
    fun exchange(baseUrl: String, request: HttpRequest): HttpResponse
}
