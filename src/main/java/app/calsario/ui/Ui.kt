/*
 * Holds the screen state as one immutable value, whose defaults describe a first launch.
 */
package app.calsario.ui

import app.calsario.data.AttemptRow

/**
 * Being a data class, it is changed through copy, which leaves all other fields as they were.
 */
data class Ui(
    val screen: String = "welcome",
    val server: String = DEFAULT_SERVER,
    val name: String = "",
    val country: String = "RU",
    val accountName: String = "",
    val message: String = "",
    val busy: Boolean = false,
    val paired: Boolean = false,
    val gatewayEnabled: Boolean = false,
    val userPaused: Boolean = false,
    val scanning: Boolean = false,
    val insecure: Boolean = false,
    val journal: List<AttemptRow> = emptyList(),
    val status: Map<String, String> = emptyMap()
)
