package app.calsario.data

import android.content.Context
import app.calsario.protocol.PhoneState
import app.calsario.protocol.b64d
import app.calsario.protocol.generateDeviceKey
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * The phone's [PhoneState] as JSON in the app's credential-protected preferences, which can't be
 * opened before the first unlock: [load] throws then. The boot mark and the service status live in
 * device-protected storage, which can.
 */
class SecretStore(private val context: Context) {
    private val json = Json { ignoreUnknownKeys = true }

    private fun prefs() = context.getSharedPreferences("phone", Context.MODE_PRIVATE)

    fun load(): PhoneState =
        prefs().getString("state", null)?.let { json.decodeFromString<PhoneState>(it) } ?: PhoneState()

    fun update(change: (PhoneState) -> PhoneState): PhoneState = synchronized(SecretStore::class) {
        change(load()).also { prefs().edit().putString("state", json.encodeToString(it)).commit() }
    }

    /** Gives a phone without a device key an installation id and a fresh key; a kept key stays. */
    fun ensureIdentity() {
        update { state ->
            if (state.privateKey.isNotBlank()) return@update state
            val key = generateDeviceKey()
            state.copy(
                installationId = state.installationId.ifBlank { UUID.randomUUID().toString() },
                publicKey = key.publicKey,
                privateKey = key.privateKey,
            )
        }
    }

    fun forget() {
        prefs().edit().clear().commit()
    }
}

/** The raw Ed25519 seed that [app.calsario.protocol.signEnroll] takes. */
fun seedOf(state: PhoneState): ByteArray = b64d(state.privateKey)

private fun deviceStore(context: Context, name: String) =
    context.createDeviceProtectedStorageContext().getSharedPreferences(name, Context.MODE_PRIVATE)

fun Context.markBootLocked() {
    deviceStore(this, "boot").edit().putBoolean("locked", true).commit()
}

/** Reads the locked-boot mark and clears it, so it is seen once. */
fun consumeBootLocked(context: Context): Boolean {
    val prefs = deviceStore(context, "boot")
    return prefs.getBoolean("locked", false).also { if (it) prefs.edit().remove("locked").commit() }
}

/** What the service last reported; the fields given replace those of the same name. */
fun writeStatus(context: Context, fields: Map<String, String>) {
    deviceStore(context, "status").edit().apply { fields.forEach { (key, value) -> putString(key, value) } }.commit()
}

fun readStatus(context: Context): Map<String, String> =
    deviceStore(context, "status").all.mapValues { it.value.toString() }
