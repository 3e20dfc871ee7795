/*
 * Per-attempt local record; started and unknownQueued guard against resending and duplicate
 * unknown events.
 */
package app.calsario.loop

data class LocalAttempt(
    val attemptId: String,
    val started: Boolean = false,
    val unknownQueued: Boolean = false,
    val sentParts: Int = 0,
    val state: String = "seen",
    val maskedTo: String = "",
    val errorCode: String = ""
)
