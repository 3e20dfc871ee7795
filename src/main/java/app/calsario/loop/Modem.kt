package app.calsario.loop

/** The part where SMS leave the device. */
interface Modem {
    /**
     * GatewayLoop raises any result below 1 to 1 before using it.
     */
    fun segmentCount(subscriptionId: String, text: String): Int
    fun send(subscriptionId: String, to: String, text: String, attemptId: String, parts: Int)
}
