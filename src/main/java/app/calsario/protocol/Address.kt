/*
 * Validates a typed server address and reduces it to scheme, lowercased host and optional port,
 * raising ApiException 422 for anything else.
 */
package app.calsario.protocol

import java.net.URI
import java.util.Locale

fun normalizeServer(raw: String, allowInsecureTest: Boolean): String {
    // Blank input falls back to the built-in https host.
    val value = raw.trim().ifBlank { "https://calsario.example" }
    val uri = try {
        URI(value)
    } catch (e: Exception) {
        throw ApiException(422, "server_invalid")
    }
    // A URI with no parseable host, such as a bare word, is rejected.
    val host = uri.host?.lowercase(Locale.ROOT) ?: throw ApiException(422, "server_invalid")
    if (uri.userInfo != null || uri.query != null || uri.fragment != null ||
        uri.path.orEmpty().isNotEmpty() && uri.path != "/"
    ) throw ApiException(422, "server_invalid")
    val canonicalHost = host == "calsario.example" || host.endsWith(".calsario.example")
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    when (scheme) {
        "https" -> Unit
        "http" -> {
            // Plain HTTP is only accepted for non-production hosts when explicitly allowed.
            if (canonicalHost || !allowInsecureTest) throw ApiException(422, "server_insecure")
        }
        else -> throw ApiException(422, "server_invalid")
    }
    // URI.port is -1 when absent, so an omitted port stays omitted.
    val port = if (uri.port > 0) ":${uri.port}" else ""
    return "$scheme://$host$port"
}
