package app.calsario.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-SIM country and carrier state. */
@Serializable
data class SimReport(
  @SerialName("android_subscription_id") val androidSubscriptionId: String,
  val label: String = "",
  @SerialName("sim_home_country") val simHomeCountry: String = "",
  @SerialName("home_country_source") val homeCountrySource: String = "",
  @SerialName("home_country_confidence") val homeCountryConfidence: String = "",
  @SerialName("network_country") val networkCountry: String = "",
  @SerialName("network_present") val networkPresent: Boolean = false,
  /** Roaming state, or "unknown" when it isn't known. */
  val roaming: String = "unknown",
  @SerialName("battery_percent") val batteryPercent: Int? = null,
  @SerialName("power_source") val powerSource: String = "",
  @SerialName("network_type") val networkType: String = "",
  @SerialName("service_ready") val serviceReady: Boolean? = null,
  val source: String = "phone",
)
