package app.calsario.loop

/** Durable local record of attempts and their pending events. */
interface AttemptBook {
    fun get(attemptId: String): LocalAttempt?
    fun save(attempt: LocalAttempt)
    /** Marks the attempt started; returns false if it could not be marked. */
    fun markStarted(attemptId: String): Boolean
    /**
     * GatewayLoop draws one number from this for each terminal event it queues.
     */
    fun nextSequence(attemptId: String): Long
    fun enqueue(event: PendingEvent)
    /**
     * flush posts these in the returned order and halts at the first event that fails.
     */
    fun pending(): List<PendingEvent>
    fun ack(eventId: String)
}
