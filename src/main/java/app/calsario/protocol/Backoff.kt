/*
 * Jittered exponential retry delay: for example, attempt 2 yields 3000 to 4000 ms.
 */
package app.calsario.protocol

import kotlin.random.Random

fun backoffMillis(attempt: Int, random: Random = Random.Default): Long {
    // Capped at 60 s from attempt 6 on.
    val cap = (1_000L shl attempt.coerceIn(0, 6)).coerceAtMost(60_000L)
    val jitter = random.nextLong((cap / 4) + 1)
    return (cap - jitter).coerceAtLeast(500)
}
