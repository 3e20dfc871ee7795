/*
 * Holds one job as a serializable value that maps snake_case wire keys to camelCase properties.
 * Every property has a default, so a payload that lacks a key still decodes.
 */
package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The expiresAt and leaseUntil values stay as raw strings, and grant is null when absent, so
 * parsing them and checking their presence is left to the code that uses the job.
 */
@Serializable
data class Job(
    @SerialName("message_id") val messageId: String = "",
    @SerialName("attempt_id") val attemptId: String = "",
    @SerialName("device_id") val deviceId: String = "",
    @SerialName("sim_binding_id") val simBindingId: String = "",
    val generation: Long = 0,
    @SerialName("config_revision") val configRevision: Long = 0,
    @SerialName("entitlement_revision") val entitlementRevision: Long = 0,
    @SerialName("sim_revision") val simRevision: Long = 0,
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("lease_until") val leaseUntil: String = "",
    val to: String = "",
    val text: String = "",
    val grant: Grant? = null,
    @SerialName("android_subscription_id") val androidSubscriptionId: String = "",
)
