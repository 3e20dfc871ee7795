package app.calsario.protocol

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Current server time, extrapolated from a server timestamp sample. [dateMillis]
 * is the sampled server time as Unix epoch milliseconds, [localNow] is the device
 * clock now and [sampledAt] is the device clock when the sample was taken.
 *
 * Returns null whenever there is no usable sample, the clock ran backwards, or
 * the sample is older than [maxAgeMillis].
 */
fun serverNow(dateMillis: Long?, localNow: Long, sampledAt: Long, maxAgeMillis: Long = 120_000): Long? {
    if (dateMillis == null || dateMillis <= 0L) return null
    if (localNow < sampledAt) return null
    val age = localNow - sampledAt
    // An age exactly equal to maxAgeMillis is still accepted.
    if (age > maxAgeMillis) return null
    // Age is added so the sample moves forward with the device clock: 1_000_000 sampled 5_000 ms
    // ago gives 1_005_000.
    return dateMillis + age
}

/** ISO-8601 UTC instant with second precision. */
fun iso(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).truncatedTo(ChronoUnit.SECONDS).toString()
