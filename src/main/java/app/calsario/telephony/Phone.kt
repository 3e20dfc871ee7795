/*
 * Reads active SIM subscriptions and device state (battery, active network transport, airplane
 * mode) and turns them into SimReport records. It also sends SMS through a chosen subscription,
 * with sent and delivered pending intents aimed at SmsResultReceiver. readSims feeds simReports,
 * which reads battery and network once per call and shares them across all SIMs, while
 * reportedServiceReady refines each SIM's service flag. sendSms splits the text with divideMessage
 * and gets one intent pair per part from pending. SmsResultReceiver reads that pair's action and
 * extras back through the shared constants below.
 */
package app.calsario.telephony

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.ServiceState
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import app.calsario.protocol.SimReport

/**
 * Returns an empty list when there is no SubscriptionManager or when reading active subscriptions
 * throws SecurityException.
 */
fun readSims(context: Context): List<LocalSim> {
    val subscriptionManager = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
    val subscriptions = try {
        subscriptionManager.activeSubscriptionInfoList.orEmpty()
    } catch (_: SecurityException) {
        emptyList()
    }
    return subscriptions.map { info ->
        val telephony = context.getSystemService(TelephonyManager::class.java)
            ?.createForSubscriptionId(info.subscriptionId)
        // Country codes are uppercased here; anything that is not exactly two characters becomes
        // "" when the LocalSim is built.
        val homeCountry = info.countryIso.orEmpty().uppercase()
        val networkCountry = try {
            telephony?.networkCountryIso.orEmpty().uppercase()
        } catch (_: SecurityException) {
            ""
        }
        val roaming = try {
            // Roaming is a three-valued string, and "unknown" also covers a missing
            // TelephonyManager.
            when (telephony?.isNetworkRoaming) {
                true -> "true"
                false -> "false"
                null -> "unknown"
            }
        } catch (_: SecurityException) {
            "unknown"
        }
        // This is true only for STATE_IN_SERVICE. It is null when the manager or service state is
        // missing or access is refused.
        val serviceReady = try {
            telephony?.serviceState?.let { it.state == ServiceState.STATE_IN_SERVICE }
        } catch (_: SecurityException) {
            null
        }
        // Slot is one-based, so simSlotIndex 0 becomes 1, and an invalid index of -1 becomes 0.
        // Carrier names are cut to 80 characters.
        LocalSim(
            subscriptionId = info.subscriptionId.toString(),
            slot = info.simSlotIndex + 1,
            carrier = info.carrierName?.toString().orEmpty().take(80),
            homeCountry = homeCountry.takeIf { it.length == 2 }.orEmpty(),
            networkCountry = networkCountry.takeIf { it.length == 2 }.orEmpty(),
            roaming = roaming,
            serviceReady = serviceReady,
        )
    }
}

fun simReports(context: Context): List<SimReport> {
    // Battery and network are read once and copied into every SIM's report.
    val battery = battery(context)
    val network = networkType(context)
    return readSims(context).map { sim ->
        SimReport(
            androidSubscriptionId = sim.subscriptionId,
            label = sim.carrier,
            simHomeCountry = sim.homeCountry,
            homeCountrySource = if (sim.homeCountry.isBlank()) "unknown" else "subscription",
            homeCountryConfidence = if (sim.homeCountry.isBlank()) "unknown" else "low",
            networkCountry = sim.networkCountry,
            networkPresent = sim.networkCountry.isNotBlank() || sim.roaming == "true" || sim.roaming == "false",
            roaming = sim.roaming,
            batteryPercent = battery.first,
            powerSource = battery.second,
            networkType = network,
            serviceReady = reportedServiceReady(context, sim),
            source = "phone",
        )
    }
}

/**
 * The order matters: airplane mode forces false before anything else, a SIM already in service
 * gives true, and only then is the device-wide SIM state consulted.
 */
fun reportedServiceReady(context: Context, sim: LocalSim): Boolean? {
    val airplaneMode = Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.AIRPLANE_MODE_ON,
        0,
    ) == 1
    if (airplaneMode) return false
    if (sim.serviceReady == true) return true
    return try {
        // This uses the default TelephonyManager, not one bound to the SIM's subscription, so
        // READY refers to the device's default SIM state.
        if (context.getSystemService(TelephonyManager::class.java)?.simState == TelephonyManager.SIM_STATE_READY) {
            true
        } else {
            sim.serviceReady
        }
    } catch (_: SecurityException) {
        sim.serviceReady
    }
}

private fun battery(context: Context): Pair<Int?, String> {
    // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without registering.
    // If there is none, the result is a null percent and an empty source.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?: return null to ""
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    // Scale is kept at least 1 so the division cannot be by zero.
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
    // A missing level (-1) gives a null percent. Otherwise, for example, level 37 with scale 50
    // gives 74, clamped to 0..100.
    val percent = if (level < 0) null else (level * 100 / scale).coerceIn(0, 100)
    // Unplugged (0) and any unlisted plug type both report "battery".
    val source = when (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
        BatteryManager.BATTERY_PLUGGED_AC -> "ac"
        BatteryManager.BATTERY_PLUGGED_USB -> "usb"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
        else -> "battery"
    }
    return percent to source
}

private fun networkType(context: Context): String {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val network = manager?.activeNetwork ?: return "none"
    val capabilities = manager.getNetworkCapabilities(network) ?: return "none"
    // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports "wifi".
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "other"
    }
}

fun segmentCount(subscriptionId: String, text: String): Int {
    // A non-numeric subscription id or a null split result counts as one segment.
    val id = subscriptionId.toIntOrNull() ?: return 1
    return SmsManager.getSmsManagerForSubscriptionId(id).divideMessage(text)?.size ?: 1
}

fun sendSms(context: Context, subscriptionId: String, to: String, text: String, attemptId: String, parts: Int) {
    // Unlike segmentCount, a non-numeric subscription id here throws instead of falling back.
    val id = subscriptionId.toIntOrNull() ?: throw IllegalStateException("sim")
    val manager = SmsManager.getSmsManagerForSubscriptionId(id)
    val bodies = manager.divideMessage(text) ?: arrayListOf(text)
    // A single part is sent as the whole original text, with index 0 and count 1 in its intents.
    if (bodies.size <= 1) {
        manager.sendTextMessage(
            to, null, text,
            pending(context, attemptId, 0, 1, false),
            pending(context, attemptId, 0, 1, true),
        )
    } else {
        // Each part gets its own sent and delivered intent at the same position as its body in the
        // lists.
        manager.sendMultipartTextMessage(
            to,
            null,
            bodies,
            ArrayList(bodies.indices.map { pending(context, attemptId, it, bodies.size, false) }),
            ArrayList(bodies.indices.map { pending(context, attemptId, it, bodies.size, true) }),
        )
    }
}

/**
 * These actions and extra keys are read back by SmsResultReceiver, so both sides must use the same
 * constants.
 */
const val ACTION_SENT = "app.calsario.SMS_SENT"
const val ACTION_DELIVERED = "app.calsario.SMS_DELIVERED"
const val EXTRA_ATTEMPT = "attempt"
const val EXTRA_INDEX = "index"
const val EXTRA_COUNT = "count"

private fun pending(
    context: Context, attemptId: String, index: Int, count: Int, delivered: Boolean,
): PendingIntent {
    val intent = Intent(context, SmsResultReceiver::class.java).apply {
        action = if (delivered) ACTION_DELIVERED else ACTION_SENT
        // Extras don't tell pending intents apart, so the attempt also goes into the data: two
        // attempts whose request codes match keep their own intents.
        data = Uri.fromParts("attempt", attemptId, null)
        // The extras carry the part's position so the receiver can build a per-part event.
        putExtra(EXTRA_ATTEMPT, attemptId)
        putExtra(EXTRA_INDEX, index)
        putExtra(EXTRA_COUNT, count)
    }
    // Keeps sent and delivery intents of each part apart.
    val requestCode = attemptId.hashCode() and 0x0000_0fff xor (index shl 12) xor if (delivered) 0x0010_0000 else 0
    return PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}

/**
 * Any result code not listed maps to "sms_error".
 */
internal fun smsError(code: Int): String = when (code) {
    SmsManager.RESULT_ERROR_NO_SERVICE -> "no_service"
    SmsManager.RESULT_ERROR_RADIO_OFF -> "radio_off"
    SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic_failure"
    SmsManager.RESULT_ERROR_NULL_PDU -> "null_pdu"
    else -> "sms_error"
}

fun hasSmsPermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

fun hasPhonePermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

fun hasNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
