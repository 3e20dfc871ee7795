/*
 * Drives MainActivity under Robolectric with a Compose test rule through pairing, enabling and
 * pausing sending, forgetting the phone, the status screens and the locked-boot notice, all
 * against a local DeviceServer. reset() runs before each test to reset the gate and install a
 * synchronous WorkManager. Each test then either launches the activity at once or first seeds
 * SecretStore, the attempt book or the written status. The helpers until, see and click idle the
 * main looper while polling, so work posted by the app runs between checks. Results are read back
 * from SecretStore, from the shadow application's started services and permission requests, and
 * from WorkManager.
 */
package app.calsario

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.calsario.data.Gate
import app.calsario.data.SecretStore
import app.calsario.data.markBootLocked
import app.calsario.data.writeStatus
import app.calsario.loop.LocalAttempt
import app.calsario.protocol.PhoneState
import app.calsario.protocol.explain
import app.calsario.protocol.parsePairing
import app.calsario.protocol.statusLabel
import app.calsario.service.GatewayService
import app.calsario.ui.Ink
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import stubs.DeviceServer

/** The screen jobs, from MainActivity with its AppModel, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UiTest {
    /**
     * The empty rule launches no activity, so tests can seed stored state before start() launches
     * MainActivity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * DeviceServer starts listening on construction, and JUnit makes a new instance per test, so
     * every test gets a fresh server; stop() shuts it down.
     */
    private val server = DeviceServer()
    /**
     * Every test must call start(), because stop() reads this lateinit field and would throw
     * otherwise.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun reset() {
        resetGate()
        // With SynchronousExecutor, enqueued work is recorded at once, so the count of the unique
        // work "recovery" can be read right after a click.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stop() {
        scenario.close()
        server.stop()
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Robolectric's main looper only runs posted tasks when idled, so each poll idles it before
     * testing the condition; waitUntil fails the test after 20 000 ms.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Counts matching nodes instead of asserting one, so a text that is absent just keeps the wait
     * going.
     */
    private fun see(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        see(text)
        // The scroll lets items below the fold be clicked; onNodeWithText needs exactly one match,
        // so a click text shown twice fails here.
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)

    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's text layouts; single() demands
        // exactly one, whose style color is returned.
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.color
    }

    private fun lastRequested(): List<String> {
        var asked = listOf<String>()
        // onActivity runs on the main thread before returning, so the captured list is set; this
        // throws if the activity has made no permission request yet.
        scenario.onActivity { asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toList() }
        return asked
    }

    @Test
    fun pairsByPastedQrText() {
        start()
        click("Подключить телефон")
        // enroll returns the QR JSON text for a new enrollment, later used both as field input and
        // to find its id.
        val qr = server.enroll()
        type("Сервер", server.url)
        type("Имя телефона", "Рабочий")
        rule.onNode(isToggleable()).performClick()
        // The payload follows a prefix, so the field must accept text around the QR JSON.
        type("Текст QR", "QR: $qr")
        click("Подключить")
        // confirm throws until the app has bound a public key to the enrollment, so retrying it
        // waits for the bind; once confirmed, the app can claim.
        until { runCatching { server.confirm(parsePairing(qr).enrollmentId) }.isSuccess }
        see("Телефон в аккаунте «Тестовый аккаунт». Осталось разрешить SMS и включить отправку.")
        // Read only after the success text, by which time the claim result has been stored.
        val state = SecretStore(app).load()
        assertEquals("Рабочий", state.deviceName)
        assertTrue(state.session.isNotBlank())
        click("Разрешить SMS")
        // The request must list exactly these three permissions, in this order.
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS), lastRequested())
    }

    @Test
    fun scannedQrTextConnects() {
        start()
        click("Подключить телефон")
        type("Сервер", server.url)
        rule.onNode(isToggleable()).performClick()
        click("Сканировать QR")
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // The scanner launch happens after looper work, so it is polled with peek, which does not
        // consume the record.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component?.className)
        val qr = server.enroll()
        // Delivers the scanned text as the scanner's OK result; nothing is pasted in this test.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
        // Success here only means the bind from the scanned code reached the server.
        until { runCatching { server.confirm(parsePairing(qr).enrollmentId) }.isSuccess }
    }

    @Test
    fun connectShowsWhatIsWrong() {
        start()
        click("Подключить телефон")
        type("Текст QR", "не код")
        click("Подключить")
        // Text that is not a pairing code gives the qr_invalid explanation.
        see(explain("qr_invalid"))
        type("Текст QR", server.enroll())
        // A name of one space is refused with the name and country message, before the server
        // address is checked.
        type("Имя телефона", " ")
        click("Подключить")
        see("Введите имя телефона и страну из двух букв, например RU.")
        type("Сервер", server.url)
        click("Подключить")
        // The plain-http server address without the toggle gives server_insecure.
        see(explain("server_insecure"))
        // None of the three failed tries stored a session.
        assertEquals("", SecretStore(app).load().session)
    }

    @Test
    fun enablesSendingOnlyWithSmsPermission() {
        pair(app, server)
        // Stored sending is switched off so the home screen offers the enable button.
        SecretStore(app).update { it.copy(gatewayEnabled = false) }
        start()
        see("Включить отправку")
        assertEquals(Color.White, colorOf("Включить отправку"))
        assertEquals(Ink, colorOf("Служба остановлена"))
        click("Включить отправку")
        // Without SEND_SMS, enabling is refused and the stored flag stays false.
        see(explain("sms_permission"))
        assertFalse(SecretStore(app).load().gatewayEnabled)
        // SEND_SMS alone is enough to enable sending.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        click("Включить отправку")
        see("Отправка включена")
        assertTrue(SecretStore(app).load().gatewayEnabled)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Enabling schedules the unique work "recovery" exactly once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("recovery").get().size)
    }

    @Test
    fun pausesFromHome() {
        pair(app, server)
        start()
        click("Пауза")
        see("Отправка на паузе")
        val state = SecretStore(app).load()
        assertTrue(state.userPaused && !state.gatewayEnabled)
        // Pause reaches the service as a start with this action.
        assertEquals("app.calsario.PAUSE", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun forgetsThePhone() {
        pair(app, server)
        // A seeded attempt lets the test check that forgetting also empties the attempts database.
        Gate.book(app).save(LocalAttempt("a1", maskedTo = "•••• 4567"))
        start()
        click("Аккаунт")
        click("Отключить телефон")
        see("Телефон отключён на этом устройстве. В кабинете закройте его, если он больше не ваш, и создайте новый QR.")
        see("Подключить телефон")
        // Forgetting leaves the default PhoneState.
        assertEquals(PhoneState(), SecretStore(app).load())
        // Polled, because the database is cleared after the screen has changed.
        until { Gate.database(app).attempts().latest().isEmpty() }
    }

    @Test
    fun showsThePhoneStateScreens() {
        pair(app, server)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // One SIM with country "ru", which the SIM screen shows upper-cased as RU; no network
        // country is set, so the network shows a dash.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Оператор").setCountryIso("ru").buildSubscriptionInfo()))
        Gate.book(app).save(LocalAttempt("a1", state = "failed", maskedTo = "•••• 4567", errorCode = "radio_off"))
        // Status written before launch; the home and diagnostics lines below are read from these
        // entries.
        writeStatus(app, mapOf("running" to "true", "detail" to "Связь есть.", "mode" to "phone", "can_send" to "true", "sync" to "2026-12-14T10:00:00Z"))
        start()
        see("Связь есть.")
        see("Служба работает")
        click("Готовность")
        see("SMS: есть")
        see("Уведомления: нет")
        click("Разрешить")
        // SEND_SMS and READ_PHONE_STATE are already granted, so only notifications are asked for.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), lastRequested())
        click("На главную")
        click("SIM-карты")
        see("SIM 1: Оператор")
        see("Страна SIM: RU, сеть: —")
        click("На главную")
        click("Журнал")
        see("•••• 4567")
        see(statusLabel("failed"))
        see("Код: radio_off")
        click("На главную")
        click("Диагностика")
        see("Можно отправлять: true")
        see("Последняя связь: 2026-12-14T10:00:00Z")
        click("На главную")
        click("Аккаунт")
        see("Сервер: ${server.url}")
        see("Телефон: Тест")
        click("На главную")
        see("Пауза")
    }

    @Test
    fun lockedBootNoticeShowsOnceOnOpen() {
        pair(app, server)
        // Marked before launch so the notice shows on first open.
        app.markBootLocked()
        start()
        val notice = "Телефон только что включился. До первой разблокировки шлюз не работает. Сейчас экран открыт, можно включить отправку."
        see(notice)
        click("Журнал")
        click("На главную")
        // After leaving home and coming back, the notice is no longer shown.
        assertTrue(rule.onAllNodesWithText(notice).fetchSemanticsNodes().isEmpty())
    }
}
