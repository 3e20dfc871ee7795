/*
 * Implements AttemptBook on GateDatabase, so attempt state and the event outbox persist across
 * process restarts. The attempts table's sequence column is a per-attempt counter that only
 * nextSequence advances. Each read-then-write below is two separate DAO calls.
 */
package app.calsario.data

import app.calsario.loop.AttemptBook
import app.calsario.loop.LocalAttempt
import app.calsario.loop.PendingEvent
import app.calsario.protocol.DeviceEvent

/** Room-backed AttemptBook: the durable local record of attempts and outbox events. */
class RoomBook(private val db: GateDatabase) : AttemptBook {
    override fun get(attemptId: String): LocalAttempt? = db.attempts().get(attemptId)?.toLocal()

    override fun save(attempt: LocalAttempt) {
        // The stored row is read first so that its sequence survives: a stored sequence of 3 is
        // still 3 after save, while every other column comes from the LocalAttempt.
        db.attempts().upsert(attempt.toRow(db.attempts().get(attempt.attemptId)))
    }

    override fun markStarted(attemptId: String): Boolean {
        val existing = db.attempts().get(attemptId)
        // An unknown attempt gets a fresh row in state "seen" with sequence 0, so the first call
        // can still mark it started.
        val row = existing ?: AttemptRow(
            attemptId, started = false, unknownQueued = false, sentParts = 0,
            state = "seen", maskedTo = "", errorCode = "", sequence = 0,
            updatedAt = System.currentTimeMillis(),
        )
        // If the attempt has already started, this returns false and writes nothing, which lets
        // the caller detect a repeated start for the same id.
        if (row.started) return false
        db.attempts().upsert(row.copy(started = true, state = "started",
                                      updatedAt = System.currentTimeMillis()))
        return true
    }

    override fun enqueue(event: PendingEvent) = db.outbox().insert(event.toRow())

    override fun pending(): List<PendingEvent> = db.outbox().pending().map { it.toPending() }

    override fun ack(eventId: String) = db.outbox().ack(eventId)

    override fun nextSequence(attemptId: String): Long {
        val existing = db.attempts().get(attemptId)
        val row = existing ?: AttemptRow(
            attemptId, started = false, unknownQueued = false, sentParts = 0,
            state = "seen", maskedTo = "", errorCode = "", sequence = 0,
            updatedAt = System.currentTimeMillis(),
        )
        // The counter is per attempt: a stored 4 becomes 5 and is written back before it is
        // returned. With no row, a "seen" row is created and 1 is returned.
        val next = row.sequence + 1
        db.attempts().upsert(row.copy(sequence = next, updatedAt = System.currentTimeMillis()))
        return next
    }
}

/** The stored row's sequence is kept, since only nextSequence moves it. */
private fun LocalAttempt.toRow(existing: AttemptRow?) = AttemptRow(
    attemptId, started, unknownQueued, sentParts, state, maskedTo, errorCode,
    sequence = existing?.sequence ?: 0, updatedAt = System.currentTimeMillis(),
)

private fun AttemptRow.toLocal() =
    LocalAttempt(attemptId, started, unknownQueued, sentParts, state, maskedTo, errorCode)

/**
 * The owning attemptId and the acked flag are stored beside the event's fields. The DeviceEvent's
 * first field is not written, and toPending rebuilds it as null.
 */
private fun PendingEvent.toRow() = OutboxRow(
    event.eventId, attemptId, event.eventType, event.sequence, event.observedAt,
    event.segmentIndex, event.segmentCount, event.errorCode, acked,
)

/** The queued events carry no attempt id of their own; the row's goes into PendingEvent. */
private fun OutboxRow.toPending() = PendingEvent(
    attemptId,
    DeviceEvent(null, eventId, eventType, sequence, observedAt, segmentIndex, segmentCount, errorCode),
    acked,
)
