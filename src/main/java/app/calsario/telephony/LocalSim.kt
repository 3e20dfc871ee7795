/*
 * Holds one active SIM's subscription, slot, carrier, country, roaming and service readings.
 */
package app.calsario.telephony

data class LocalSim(
    val subscriptionId: String,
    val slot: Int,
    val carrier: String,
    val homeCountry: String,
    val networkCountry: String,
    val roaming: String,
    val serviceReady: Boolean?,
)
