/*
 * Holds the phone's setup and control state for the Compose UI in one observable Ui value that
 * screens read and every action replaces by copy. refresh rebuilds that value from SecretStore,
 * the boot flag, gateway status and the attempts journal. connect runs pairing in a coroutine: it
 * saves the server, name and country, binds the key, polls until the code is confirmed, claims the
 * device and stores its credentials. enableGateway and pauseGateway persist the gateway flags
 * before starting or pausing GatewayService, and forget wipes stored identity and local tables.
 */
package app.calsario.ui

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.calsario.data.AttemptRow
import app.calsario.data.Gate
import app.calsario.data.SecretStore
import app.calsario.data.consumeBootLocked
import app.calsario.data.readStatus
import app.calsario.data.seedOf
import app.calsario.protocol.ApiException
import app.calsario.protocol.ClaimFields
import app.calsario.protocol.DeviceClient
import app.calsario.protocol.PairingQr
import app.calsario.protocol.PhoneState
import app.calsario.protocol.StatusView
import app.calsario.protocol.UrlHttp
import app.calsario.protocol.explain
import app.calsario.protocol.normalizeServer
import app.calsario.protocol.parsePairing
import app.calsario.protocol.signEnroll
import app.calsario.service.GatewayService
import app.calsario.telephony.hasSmsPermission
import app.calsario.work.RecoveryWorker
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val DEFAULT_SERVER = "https://relay.example"

/**
 * Ui is replaced wholesale on each change, so Compose recomposes from the single ui property; only
 * this class can assign it.
 */
class AppModel(application: Application) : AndroidViewModel(application) {
    private val store = SecretStore(application)

    var ui by mutableStateOf(Ui())
        private set

    init {
        refresh()
    }

    /**
     * Any exception from store.load sends the user to the welcome screen and leaves every other
     * field as it was.
     */
    fun refresh() {
        val state = try {
            store.load()
        } catch (_: Exception) {
            ui = ui.copy(
                screen = "welcome",
                message = "Откройте телефон после разблокировки экрана и запустите приложение ещё раз.",
            )
            return
        }
        // The boot flag is read on every refresh but only shapes the message when the phone is
        // already paired.
        val locked = consumeBootLocked(getApplication())
        // Paired needs both a device id and a session; a stored device id with a blank session
        // counts as unpaired.
        val paired = state.deviceId.isNotBlank() && state.session.isNotBlank()
        val screen = when {
            // Detail screens are kept as they are, so a paired user on "sims" stays there;
            // otherwise a paired phone goes to "home", and an unpaired one on "connect" stays on
            // "connect".
            ui.screen in setOf("readiness", "sims", "journal", "diagnostics", "account") -> ui.screen
            paired -> "home"
            ui.screen == "welcome" || ui.screen.isBlank() -> "welcome"
            else -> ui.screen
        }
        ui = ui.copy(
            server = state.server.ifBlank { DEFAULT_SERVER },
            name = state.deviceName.ifBlank { defaultName() },
            country = state.country.ifBlank { ui.country },
            paired = paired,
            gatewayEnabled = state.gatewayEnabled,
            userPaused = state.userPaused,
            accountName = state.accountName,
            screen = screen,
            status = readStatus(getApplication()),
            journal = journal(),
            // Сообщение об автозапуске показываем только тем, кто уже привязал телефон.
            message = when {
                locked && paired ->
                    "Телефон только что включился. До первой разблокировки шлюз не работает. Сейчас экран открыт, можно включить отправку."
                else -> ui.message
            },
        )
    }

    /**
     * Opening a screen clears the message and closes the scanner; journal, diagnostics and home
     * also reload from storage so they show current data.
     */
    fun open(screen: String) {
        ui = ui.copy(screen = screen, message = "", scanning = false)
        if (screen == "journal" || screen == "diagnostics" || screen == "home") refresh()
    }

    /**
     * A null argument keeps the current value, so one field can change without touching the
     * others.
     */
    fun edit(
        server: String? = null,
        name: String? = null,
        country: String? = null,
        insecure: Boolean? = null,
    ) {
        ui = ui.copy(
            server = server ?: ui.server,
            name = name ?: ui.name,
            country = country ?: ui.country,
            insecure = insecure ?: ui.insecure,
        )
    }

    fun scan(open: Boolean) {
        ui = ui.copy(scanning = open)
    }

    /** Связывает телефон по коду из QR. */
    fun connect(rawQr: String) {
        // The busy flag blocks a second pairing while one is running; it is cleared on every exit
        // path below.
        if (ui.busy) return
        viewModelScope.launch {
            ui = ui.copy(busy = true, message = "Проверяем код подключения.", screen = "wait")
            try {
                // Server normalisation and QR parsing may throw; a failure here lands in the catch
                // blocks and returns the user to "connect".
                val server = normalizeServer(ui.server, ui.insecure)
                val pairing = parsePairing(rawQr)
                val name = ui.name.trim()
                // Country is trimmed and upper-cased first, so " ru" passes as "RU", while "RUS"
                // fails the two-letter check.
                val country = ui.country.trim().uppercase()
                if (name.isBlank() || country.length != 2) {
                    ui = ui.copy(
                        busy = false,
                        screen = "connect",
                        message = "Введите имя телефона и страну из двух букв, например RU.",
                    )
                    return@launch
                }
                // Storage and network work runs on the IO dispatcher; the Ui updates inside
                // waitForConfirm switch back to Main.
                val state = withContext(Dispatchers.IO) {
                    // The identity must exist before update returns it, because its seed and
                    // public key are used for the signature and the bind call.
                    store.ensureIdentity()
                    val identity = store.update {
                        it.copy(
                            server = server,
                            deviceName = name,
                            country = country,
                        )
                    }
                    val client = DeviceClient(server, UrlHttp("0.1.1"))
                    // Привязываем ключ телефона к коду, затем ждём подтверждения.
                    val signature = signEnroll(seedOf(identity), pairing.enrollmentId, pairing.pairingCode)
                    client.bind(pairing, identity.publicKey, signature)
                    waitForConfirm(client, pairing, identity, name, country)
                }
                ui = ui.copy(
                    busy = false,
                    paired = true,
                    accountName = state.accountName,
                    screen = "enable",
                    message = "Телефон в аккаунте «${state.accountName}». Осталось разрешить SMS и включить отправку.",
                )
            } catch (error: ApiException) {
                // Server errors are turned into a readable message from their code and retry
                // delay; any other exception is reported as a connection problem.
                ui = ui.copy(busy = false, screen = "connect", message = explain(error.code, error.retryAfterSeconds))
            } catch (_: Exception) {
                ui = ui.copy(busy = false, screen = "connect", message = "Нет связи с сервером. Проверьте интернет и повторите.")
            }
        }
    }

    /**
     * Polls the pairing status, then claims the device and saves the returned credentials; the
     * PhoneState it returns is what connect shows as the account name.
     */
    private suspend fun waitForConfirm(
        client: DeviceClient,
        pairing: PairingQr,
        identity: PhoneState,
        name: String,
        country: String,
    ): PhoneState {
        // До 150 опросов с паузой 2 секунды, пока код не подтвердят.
        var pendingPoll = 150
        var confirmed = false
        // With 150 polls and a 2-second pause after each non-final one, the wait lasts about 300
        // seconds plus request time before it gives up.
        while (pendingPoll > 0 && !confirmed) {
            pendingPoll -= 1
            val view: StatusView = client.status(pairing)
            val account = view.accountName
            withContext(Dispatchers.Main) {
                ui = ui.copy(accountName = account, message = "Аккаунт «$account». ${explain("waiting_confirmation")}")
            }
            if (view.status == "ready") {
                confirmed = true
            } else {
                // Expired and consumed codes cannot become ready, so polling stops at once with a
                // 422 carrying that status.
                if (view.status == "expired" || view.status == "consumed") {
                    throw ApiException(422, view.status)
                }
                delay(2_000)
            }
        }
        // Running out of polls is reported the same way as an expired code.
        if (!confirmed) throw ApiException(422, "expired")
        val claim = client.claim(
            pairing,
            identity.publicKey,
            signEnroll(seedOf(identity), pairing.enrollmentId, pairing.pairingCode),
            ClaimFields(
                installationId = identity.installationId,
                name = name,
                country = country,
                timezone = runCatching { ZoneId.systemDefault().id }.getOrDefault("UTC").take(64),
                model = (Build.MANUFACTURER + " " + Build.MODEL).take(80),
                androidVersion = Build.VERSION.RELEASE ?: "",
                appVersion = "0.1.1",
            ),
        )
        // The update writes the claimed credentials together with the name and country, and its
        // result is the saved state.
        return store.update {
            it.copy(
                deviceId = claim.deviceId,
                accountName = claim.accountName,
                credential = claim.credential,
                session = claim.session,
                sessionExpiresAt = claim.sessionExpiresAt,
                deviceName = name,
                country = country,
            )
        }
    }

    fun enableGateway() {
        // Without SMS permission nothing is stored or started, and the user stays on "enable".
        if (!hasSmsPermission(getApplication())) {
            ui = ui.copy(
                screen = "enable",
                message = explain("sms_permission"),
            )
            return
        }
        // The flags are saved before the worker and service start, so both can read an enabled
        // gateway; paired is then taken from the saved session.
        val updated = store.update { it.copy(gatewayEnabled = true, userPaused = false) }
        RecoveryWorker.schedule(getApplication())
        GatewayService.start(getApplication())
        ui = ui.copy(
            gatewayEnabled = true,
            userPaused = false,
            paired = updated.session.isNotBlank(),
            screen = "home",
            message = "Отправка включена. Не смахивайте уведомление CalsaRio.",
        )
    }

    fun pauseGateway() {
        // The paused state is stored first, then the service is told to pause through its pause
        // action.
        store.update { it.copy(gatewayEnabled = false, userPaused = true) }
        getApplication<Application>().startService(
            Intent(getApplication(), GatewayService::class.java).setAction(GatewayService.ACTION_PAUSE),
        )
        ui = ui.copy(
            userPaused = true,
            message = "Пауза. Новые SMS с этого телефона не уйдут, пока вы снова не включите отправку.",
        )
        // Refresh rereads the store so the Ui matches it; the pause message survives unless the
        // boot message replaces it.
        refresh()
    }

    fun forget() {
        store.forget()
        // The tables are cleared on the shared executor, off the calling thread; the Ui is reset
        // without waiting for it to finish.
        Gate.executor.execute {
            val database = Gate.database(getApplication())
            database.attempts().clear()
            database.outbox().clear()
        }
        // A fresh Ui drops every field, including server, name and pairing state.
        ui = Ui(
            screen = "welcome",
            message = "Телефон отключён на этом устройстве. В кабинете закройте его, если он больше не ваш, и создайте новый QR.",
        )
    }

    /**
     * A database failure yields an empty journal instead of breaking refresh.
     */
    private fun journal(): List<AttemptRow> = try {
        Gate.database(getApplication()).attempts().latest()
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * The manufacturer and model are joined and trimmed, and the result is cut to 40 characters.
     */
    private fun defaultName(): String =
        (Build.MANUFACTURER + " " + Build.MODEL).trim().take(40)
}
