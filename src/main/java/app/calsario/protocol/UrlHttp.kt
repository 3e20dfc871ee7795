package app.calsario.protocol

import java.net.HttpURLConnection
import java.net.URI

/**
 * HTTP transport built on [HttpURLConnection].
 *
 * Blocking, single-shot requests with fixed timeouts. Redirects are not followed: a 3xx lands in
 * [HttpResponse] as is.
 */
class UrlHttp(private val appVersion: String = "") : HttpTransport {

  override fun exchange(baseUrl: String, request: HttpRequest): HttpResponse {
    val connection = (URI(baseUrl.trimEnd('/') + request.path).toURL().openConnection() as HttpURLConnection).apply {
      instanceFollowRedirects = false
      connectTimeout = 10_000
      readTimeout = 15_000
      requestMethod = request.method
      setRequestProperty("Accept", "application/json")
      setRequestProperty(
        "User-Agent",
        if (appVersion.isBlank()) "CalsaRio-Android" else "CalsaRio-Android/$appVersion",
      )
      // The Authorization header is sent only when bearer is non-blank.
      if (request.bearer.isNotBlank()) setRequestProperty("Authorization", "Bearer ${request.bearer}")
    }
    // Output is enabled and the body written only when a body exists, before reading responseCode
    // sends the request.
    request.body?.let { body ->
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }
    val status = connection.responseCode
    // Non-2xx replies are read from errorStream, which can be null; the body then becomes "".
    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
    val payload = stream?.bufferedReader(Charsets.UTF_8).use { it?.readText() } ?: ""
    // A missing or unparseable Date header gives 0 and so null; Retry-After is kept only when it
    // is a whole number of seconds.
    val response = HttpResponse(
      code = status,
      body = payload,
      dateMillis = connection.getHeaderFieldDate("Date", 0L).takeIf { it > 0L },
      retryAfterSeconds = connection.getHeaderField("Retry-After")?.toIntOrNull(),
    )
    connection.disconnect()
    return response
  }
}
