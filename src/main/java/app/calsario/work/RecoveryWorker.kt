package app.calsario.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.calsario.data.Gate
import app.calsario.data.SecretStore
import app.calsario.service.GatewayService
import java.util.concurrent.TimeUnit

/**
 * Periodic re-arm: starts the gateway service again when it is enabled, not paused by the user,
 * enrolled (a session is stored) and not running. A store that can't be read starts nothing.
 */
class RecoveryWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val state = try {
            SecretStore(applicationContext).load()
        } catch (e: Exception) {
            return Result.success()
        }
        if (state.gatewayEnabled && !state.userPaused && state.session.isNotBlank() && !Gate.running)
            GatewayService.start(applicationContext)
        return Result.success()
    }

    companion object {
        /** Unique work: scheduling again keeps the one already there. */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "recovery",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(RecoveryWorker::class.java, 15, TimeUnit.MINUTES).build(),
            )
        }
    }
}
