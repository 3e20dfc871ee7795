/*
 * Holds the seven device values ClaimBody also carries, without serialization annotations.
 */
package app.calsario.protocol

data class ClaimFields(
    val installationId: String,
    val name: String,
    val country: String,
    val timezone: String,
    val model: String,
    val androidVersion: String,
    val appVersion: String,
)
