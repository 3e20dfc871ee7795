/*
 * Serializable snapshot of device, account, mode, activation and send status.
 */
package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode as empty strings or false.
 */
@Serializable
data class Diagnostics(
    @SerialName("device_id") val deviceId: String = "",
    @SerialName("account_name") val accountName: String = "",
    val mode: String = "",
    val activation: String = "",
    @SerialName("can_send") val canSend: Boolean = false,
)
