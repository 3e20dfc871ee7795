package app.calsario.protocol

import java.time.Instant

/** Phone number with only the last four digits visible for operator confirmation. */
fun maskPhone(raw: String): String {
    val digits = raw.filter { it.isDigit() }
    // Fewer than four digits gives a fixed placeholder, so no partial number is shown; "12-34-56"
    // gives "•••• 3456".
    return if (digits.length < 4) "номер скрыт" else "•••• ${digits.takeLast(4)}"
}

/** Public production origin. */
const val PRODUCTION_ORIGIN: String = "https://origin.example"

/**
 * Pure parse core: the string's own epoch-ms, or 0 for anything unparseable or
 * before 2001-09-09.
 */
fun epochMillis(raw: String): Long {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return 0
    return try {
        val instant = Instant.parse(trimmed)
        // Zero doubles as the "unparseable" result, so callers cannot tell the two apart.
        if (instant.epochSecond >= 1_000_000_000L) instant.toEpochMilli() else 0
    } catch (_: Exception) {
        0
    }
}

/** Event id from the attempt, the type's letters, digits and underscores, and the segment; at most 200 chars. */
fun eventId(attemptId: String, type: String, segment: Int?): String {
    val stem = buildString {
        for (c in type) {
            if (c.isLetterOrDigit() || c == '_') {
                append(c)
            }
        }
    }
    // Attempt "a1", type "sms.sent", segment 2 gives "evt.a1.smssent.2".
    val raw = if (segment == null) {
        "evt.$attemptId.$stem"
    } else {
        "evt.$attemptId.$stem.$segment"
    }
    return raw.take(200)
}

/** Domain separator prefix for enrollment. */
const val ENROLL_PREFIX: String = "calsario-enroll-v1\n"
