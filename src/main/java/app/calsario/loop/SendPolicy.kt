package app.calsario.loop

/**
 * Pure send policy. `serverNow` is epoch millis; a null or non-positive value
 * means the clock is untrusted and nothing is sent.
 */
fun chooseSend(started: Boolean, serverNow: Long?, notBefore: Long, deadline: Long): SendChoice {
    if (started) return SendChoice.AlreadyStarted
    if (serverNow == null || serverNow <= 0L) return SendChoice.Untrusted
    // A missing deadline counts as expired, and expiry is checked before notBefore, so a late
    // grant never waits.
    if (deadline <= 0L || serverNow >= deadline) return SendChoice.Expired
    if (notBefore > 0L && serverNow < notBefore) return SendChoice.Wait
    return SendChoice.Send
}

// --- SIM selection: the requested id if it is active; with none requested, the only active one ---

fun chooseSubscription(androidSubscriptionId: String, activeIds: List<String>): String? {
    val requested = androidSubscriptionId.trim()
    // A requested SIM that is inactive yields null; no other SIM is substituted.
    if (requested.isNotEmpty()) return requested.takeIf { it in activeIds }
    return activeIds.singleOrNull()
}
