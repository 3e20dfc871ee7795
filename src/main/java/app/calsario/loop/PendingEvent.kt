/*
 * Outbox entry pairing a server event with the attempt it reports.
 */
package app.calsario.loop

import app.calsario.protocol.DeviceEvent

data class PendingEvent(
    val attemptId: String,
    val event: DeviceEvent,
    val acked: Boolean = false
)
