package app.calsario

import android.app.Application
import androidx.work.Configuration
import app.calsario.data.SecretStore
import app.calsario.service.GatewayService
import app.calsario.work.RecoveryWorker

/**
 * Re-arms on process start, but only while the phone is still enrolled (a session
 * is stored): re-schedules the recovery worker, then starts the gateway service
 * when it is enabled and not paused by the user.
 */
class GateApp : Application(), Configuration.Provider {
    // WorkManager starts on demand from here, as no manifest merge adds its startup provider.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Gate ALL re-arming on enrollment, so a de-enrolled phone stays stopped.
        val enrolled = try {
            // Any load failure counts as not enrolled, the same as a blank session.
            !SecretStore(this).load().session.isBlank()
        } catch (e: Exception) {
            false
        }
        if (!enrolled) return
        // Scheduled before the second load, so the worker is re-armed even if that load fails.
        RecoveryWorker.schedule(this)
        val data = try {
            SecretStore(this).load()
        } catch (e: Exception) {
            return
        }
        if (data.gatewayEnabled && !data.userPaused && data.session.isNotBlank())
            // A failed start is swallowed so it cannot crash process start.
            runCatching { GatewayService.start(this) }
    }
}
