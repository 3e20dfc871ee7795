package app.calsario

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.Configuration
import androidx.work.WorkManager
import app.calsario.boot.BootReceiver
import app.calsario.data.Gate
import app.calsario.data.GateDatabase
import app.calsario.data.SecretStore
import app.calsario.data.consumeBootLocked
import app.calsario.data.readStatus
import app.calsario.data.seedOf
import app.calsario.protocol.ClaimFields
import app.calsario.protocol.DeviceClient
import app.calsario.protocol.PhoneState
import app.calsario.protocol.epochMillis
import app.calsario.protocol.explain
import app.calsario.protocol.parsePairing
import app.calsario.protocol.signEnroll
import app.calsario.service.GatewayService
import app.calsario.telephony.sendSms
import app.calsario.work.RecoveryWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.DeviceServer

/** The service, receivers and worker jobs, each from its Android start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = DeviceServer()
    private val services = mutableListOf<ServiceController<GatewayService>>()

    @Before
    fun reset() = resetGate()

    @After
    fun stop() {
        services.forEach { it.destroy() }
        server.stop()
    }

    /** The fake clock starts near zero, so it is moved past the service's 30 s heartbeat spacing first. */
    private fun service(intent: Intent = Intent(app, GatewayService::class.java)): GatewayService {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        return Robolectric.buildService(GatewayService::class.java, intent).also { services += it }.create().startCommand(0, 1).get()
    }

    private fun sim(id: Int) = SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1)
        .setCarrierName("Оператор $id").setCountryIso("ru").buildSubscriptionInfo()

    private fun permit(vararg sims: Int) {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims.map(::sim))
    }

    @Test
    fun serviceUpkeepRefreshesTheSessionAndReports() {
        val state = pair(app, server)
        SecretStore(app).update { it.copy(sessionExpiresAt = "") }
        permit(1)
        val service = service()
        waitFor { readStatus(app)["can_send"] == "false" && server.telemetry.isNotEmpty() }
        assertEquals(explain("not_entitled"), readStatus(app)["detail"])
        val sim = server.telemetry[0]["sims"]!!.jsonArray.single().jsonObject
        assertEquals("1", sim["android_subscription_id"]!!.jsonPrimitive.content)
        assertEquals("RU", sim["sim_home_country"]!!.jsonPrimitive.content)
        assertEquals("CalsaRio", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        assertNotEquals(state.session, SecretStore(app).load().session)
        assertTrue(epochMillis(SecretStore(app).load().sessionExpiresAt) > System.currentTimeMillis())
    }

    @Test
    fun unauthenticatedRotatesTheCredential() {
        val state = pair(app, server)
        SecretStore(app).update { it.copy(session = "stale") }
        service()
        waitFor { SecretStore(app).load().credential != state.credential }
        val renewed = SecretStore(app).load()
        assertNotEquals("stale", renewed.session)
        DeviceClient(server.url, session = renewed.session).diagnostics()
    }

    /** A paired phone with one SIM and its seat on pulls the queued job and hands it to the SIM. */
    private fun sendOne(text: String): Pair<String, ShadowSmsManager.TextSmsParams> {
        val state = pair(app, server)
        permit(1)
        server.seatOn(state.deviceId)
        val attempt = server.queueJob(state.deviceId, "+79001234567", text)
        service()
        waitFor { shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).lastSentTextMessageParams != null }
        return attempt to shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).lastSentTextMessageParams
    }

    @Test
    fun sendsAQueuedJobThroughTheSim() {
        val (attempt, sms) = sendOne("Код 1234")
        assertEquals("+79001234567", sms.destinationAddress)
        assertEquals("Код 1234", sms.text)
        waitFor { readStatus(app)["detail"] == "Задание получено. Сообщение передано SIM-карте." }
        assertEquals("sending", Gate.book(app).get(attempt)?.state)
    }

    @Test
    fun smsResultIsQueuedReportedAndRestartsTheService() {
        val (attempt, sms) = sendOne("Привет")
        services.forEach { it.destroy() }
        services.clear()
        shadowOf(app).clearStartedServices()
        val other = generateSequence(0) { it + 1 }.map { "b$it" }.first { it.hashCode() and 0xfff == attempt.hashCode() and 0xfff }
        sendSms(app, "1", "+79001234568", "Ещё", other, 1)
        sms.sentIntent.send(app, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { Gate.book(app).get(attempt)?.state == "sent" }
        assertEquals(1, Gate.book(app).get(attempt)?.sentParts)
        assertEquals("sent", Gate.book(app).pending().single().event.eventType)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        service()
        waitFor { server.events.any { it["event_type"]!!.jsonPrimitive.content == "sent" } }
        waitFor { Gate.book(app).pending().isEmpty() }
    }

    @Test
    fun notificationPauseStopsTheService() {
        pair(app, server)
        val service = service(Intent(app, GatewayService::class.java).setAction("app.calsario.PAUSE"))
        assertTrue(SecretStore(app).load().userPaused)
        assertEquals("Пауза включена на этом телефоне.", readStatus(app)["detail"])
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun bootStartsTheServiceOnlyWhenUnlocked() {
        pair(app, server)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(consumeBootLocked(app))
        assertFalse(consumeBootLocked(app))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        SecretStore(app).update { it.copy(userPaused = true) }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun processStartAndRecoveryWorkerReArm() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        pair(app, server)
        (app as GateApp).onCreate()
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        shadowOf(app).clearStartedServices()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("recovery").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        SecretStore(app).update { it.copy(userPaused = true) }
        shadowOf(app).clearStartedServices()
        RecoveryWorker.schedule(app)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("recovery").get().size)
    }
}

/** Robolectric keeps objects such as Gate and the view-model factory across tests, each of which has a new Application. */
fun resetGate() {
    Gate::class.java.getDeclaredField("holder").apply { isAccessible = true }.run { (get(Gate) as GateDatabase?)?.close(); set(Gate, null) }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    Gate.running = false
}

/** Pairs through the app's own client and store, as AppModel.connect does, and enables sending. */
fun pair(app: Application, server: DeviceServer): PhoneState {
    val qr = parsePairing(server.enroll())
    val store = SecretStore(app)
    store.ensureIdentity()
    val identity = store.load()
    val client = DeviceClient(server.url)
    val signature = signEnroll(seedOf(identity), qr.enrollmentId, qr.pairingCode)
    client.bind(qr, identity.publicKey, signature)
    server.confirm(qr.enrollmentId)
    val claim = client.claim(qr, identity.publicKey, signature, ClaimFields(identity.installationId, "Тест", "RU", "UTC", "Robolectric", "15", "0.1.1"))
    return store.update {
        it.copy(server = server.url, deviceId = claim.deviceId, accountName = claim.accountName, credential = claim.credential,
            session = claim.session, sessionExpiresAt = claim.sessionExpiresAt, deviceName = "Тест", country = "RU", gatewayEnabled = true)
    }
}

fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: " + readStatus(ApplicationProvider.getApplicationContext()) }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
