/*
 * Drives one gateway tick for an SMS device. Each call first drains the local outbox of events to
 * the server. Then, if the gateway is on, it pulls one job, records it locally, obtains a send
 * grant when the job lacks one, and hands the job to the modem when the send window allows.
 * AttemptBook holds the shared state, and its started flag is written before the modem is called,
 * so this loop does not send a pulled attempt a second time. Each outcome is reported as a short
 * status string.
 */
package app.calsario.loop

import app.calsario.protocol.DeviceClient
import app.calsario.protocol.DeviceEvent
import app.calsario.protocol.Job
import app.calsario.protocol.epochMillis
import app.calsario.protocol.eventId
import app.calsario.protocol.maskPhone
import java.time.Instant

/**
 * One tick: flush the outbox first, then pull, then dispatch.
 * `serverNow` is null when the device clock is untrusted; nothing is sent then.
 */
class GatewayLoop(
    private val client: DeviceClient,
    private val book: AttemptBook,
    private val modem: Modem,
    private val activeSubscriptions: () -> List<String>
) {

    /** Post every pending event, falling back to reconcile; stop at the first event that fails both. */
    fun flush() {
        // Events go out in the order pending() returns them. The break on a double failure keeps
        // later events queued behind the failing one instead of skipping past it.
        for (p in book.pending()) {
            try {
                client.postEvent(p.attemptId, p.event)
                book.ack(p.event.eventId)
            } catch (_: Exception) {
                try {
                    // Reconcile is the fallback path; the copied event carries the queued
                    // attemptId so the server can match it without the per-attempt post.
                    client.reconcile(p.event.copy(attemptId = p.attemptId))
                    book.ack(p.event.eventId)
                } catch (_: Exception) {
                    // Leave it queued, try again next tick.
                    break
                }
            }
        }
    }

    fun tick(serverNow: Long?, gatewayOn: Boolean): String {
        // Flush runs before the pause check, so queued results still reach the server while the
        // gateway is off.
        flush()
        if (!gatewayOn) return "paused"
        val job = try {
            client.pull()
        } catch (e: Exception) {
            // A pull failure returns the exception message as the status, or pull_failed when the
            // message is null.
            return e.message ?: "pull_failed"
        }
        if (job == null) return "idle"

        // A job seen for the first time gets a fresh record. It is saved below only when it has no
        // masked number yet, which is always the case for a new one.
        val local = book.get(job.attemptId) ?: LocalAttempt(job.attemptId)
        if (local.maskedTo.isBlank()) {
            book.save(local.copy(maskedTo = maskPhone(job.to)))
        }
        // The book is read again so the record just saved is seen. A started attempt is never
        // dispatched again; it is only checked for an overdue unknown result.
        book.get(job.attemptId)?.let { if (it.started) { maybeUnknown(job, it, serverNow); return "already_started" } }

        if (job.grant == null) return requestGrant(job, serverNow)
        return dispatch(job, serverNow)
    }

    private fun requestGrant(job: Job, serverNow: Long?): String {
        if (serverNow == null) return "clock"
        val lease = epochMillis(job.leaseUntil)
        val expires = epochMillis(job.expiresAt)
        // A positive lease or expiry at or before serverNow ends the job; for example, lease 1000
        // and serverNow 1000 give lease_over. Non-positive values skip their check.
        if ((lease > 0 && serverNow >= lease) || (expires > 0 && serverNow >= expires)) return "lease_over"
        val simId = chooseSubscription(job.androidSubscriptionId, activeSubscriptions())
            ?: return if (job.androidSubscriptionId.isBlank() && activeSubscriptions().size > 1) "sim_ambiguous" else "sim_missing"
        // A segment count of zero or less is sent to the server as 1.
        val parts = modem.segmentCount(simId, job.text).coerceAtLeast(1)
        val granted = client.ready(job.attemptId, parts)
        // The ready response may still come back without a grant; only a grant is stored as granted.
        if (granted.grant == null) return "no_grant"
        // The granted state is written before dispatch, so the record shows the grant even if
        // sending is then refused.
        book.save((book.get(job.attemptId) ?: LocalAttempt(job.attemptId)).copy(state = "granted"))
        return dispatch(granted, serverNow)
    }

    private fun dispatch(job: Job, serverNow: Long?): String {
        val grant = job.grant ?: return "no_grant"
        val local = book.get(job.attemptId)
        val choice = chooseSend(local?.started == true, serverNow, epochMillis(grant.notBefore), epochMillis(grant.deadline))
        return when (choice) {
            SendChoice.AlreadyStarted -> "already_started"
            SendChoice.Wait -> "wait"
            SendChoice.Untrusted -> "clock"
            // Past the deadline, the attempt is closed with an unknown result and an empty error
            // code.
            SendChoice.Expired -> { queueTerminal(job, "unknown", ""); "expired" }
            SendChoice.Send -> send(job)
        }
    }

    private fun send(job: Job): String {
        // The SIM is chosen again here because tick can reach dispatch directly with a job that
        // already carries a grant.
        val simId = chooseSubscription(job.androidSubscriptionId, activeSubscriptions())
            ?: return if (job.androidSubscriptionId.isBlank() && activeSubscriptions().size > 1) "sim_ambiguous" else "sim_missing"
        // Mark started before sending. A crash between this write and
        // modem.send leaves started=true, sentParts=0, which maybeUnknown
        // resolves as unknown instead of resending.
        if (!book.markStarted(job.attemptId)) return "already_started"
        val current = book.get(job.attemptId) ?: LocalAttempt(job.attemptId)
        book.save(current.copy(state = "sending", maskedTo = current.maskedTo.ifBlank { maskPhone(job.to) }))
        val parts = modem.segmentCount(simId, job.text).coerceAtLeast(1)
        try {
            // Any modem exception makes the outcome unknown, queued with error code modem, because
            // started is already true and the send is not retried.
            modem.send(simId, job.to, job.text, job.attemptId, parts)
        } catch (e: Exception) {
            queueTerminal(job, "unknown", "modem")
            return "modem_failed"
        }
        return "sent_to_modem"
    }

    private fun maybeUnknown(job: Job, local: LocalAttempt, serverNow: Long?) {
        // Once an unknown event is queued or any part is recorded as sent, this check queues
        // nothing further.
        if (local.unknownQueued || local.sentParts > 0) return
        val deadline = epochMillis(job.grant?.deadline ?: "")
        if (serverNow != null && deadline > 0 && serverNow >= deadline) {
            queueTerminal(job, "unknown", "")
        }
    }

    private fun queueTerminal(job: Job, type: String, error: String) {
        val local = book.get(job.attemptId) ?: LocalAttempt(job.attemptId)
        // At most one unknown event is queued per attempt; the unknownQueued flag set below stops
        // repeats.
        if (type == "unknown" && local.unknownQueued) return
        val event = DeviceEvent(
            eventId = eventId(job.attemptId, type, null),
            eventType = type,
            sequence = book.nextSequence(job.attemptId),
            observedAt = Instant.now().toString(),
            errorCode = error
        )
        book.enqueue(PendingEvent(job.attemptId, event))
        // State becomes the event type, and unknownQueued stays true once set.
        book.save(local.copy(state = type, unknownQueued = local.unknownQueued || type == "unknown", errorCode = error))
    }
}
