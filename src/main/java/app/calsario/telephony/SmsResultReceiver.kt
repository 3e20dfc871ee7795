/*
 * Turns sent and delivered callbacks for each SMS part into queued DeviceEvents and updates the
 * stored LocalAttempt. The result code is mapped to a status on the broadcast thread. The book
 * work runs on Gate's executor while goAsync keeps the broadcast open. If the gateway is not
 * running, the receiver starts GatewayService so the queued event gets handled.
 */
package app.calsario.telephony

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.calsario.data.Gate
import app.calsario.loop.LocalAttempt
import app.calsario.loop.PendingEvent
import app.calsario.protocol.DeviceEvent
import app.calsario.protocol.eventId
import app.calsario.service.GatewayService

import java.time.Instant

class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val attemptId = intent.getStringExtra(EXTRA_ATTEMPT).orEmpty()
        // Without an attempt id there is nothing to record, so the broadcast is dropped.
        if (attemptId.isBlank()) return
        val index = intent.getIntExtra(EXTRA_INDEX, 0)
        val count = intent.getIntExtra(EXTRA_COUNT, 1).coerceAtLeast(1)
        val ok = resultCode == Activity.RESULT_OK
        val status = when {
            intent.action == ACTION_DELIVERED && ok -> "delivered"
            // A failed delivery report becomes "unknown" rather than "failed", since the part may
            // still have been sent.
            intent.action == ACTION_DELIVERED -> "unknown"
            ok -> "sent"
            else -> "failed"
        }
        val error = if (ok) "" else smsError(resultCode)
        // This must be finished exactly once; the finally block below does that even when the work
        // throws.
        val pendingResult = goAsync()
        Gate.executor.execute {
            try {
                val book = Gate.book(context)
                val old = book.get(attemptId)
                // The sequence is taken before enqueueing, so each event of an attempt gets the
                // next number.
                val sequence = book.nextSequence(attemptId)
                val event = DeviceEvent(
                    eventId = eventId(attemptId, status, index),
                    eventType = status,
                    sequence = sequence,
                    observedAt = Instant.now().toString(),
                    segmentIndex = index,
                    segmentCount = count,
                    errorCode = error,
                )
                book.enqueue(PendingEvent(attemptId, event))
                // Only "sent" callbacks add to the count, so a three-part message reaches 3 after
                // all parts are sent.
                val sentParts = (old?.sentParts ?: 0) + if (status == "sent") 1 else 0
                book.save(
                    (old ?: LocalAttempt(attemptId)).copy(
                        sentParts = sentParts,
                        unknownQueued = status == "unknown" || old?.unknownQueued == true,
                        state = status,
                        errorCode = error,
                    )
                )
                if (!Gate.running) {
                    context.startForegroundService(Intent(context, GatewayService::class.java))
                }
            } catch (_: Exception) {
            } finally {
                pendingResult.finish()
            }
        }
    }
}
