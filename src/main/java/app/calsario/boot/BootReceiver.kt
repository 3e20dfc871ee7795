package app.calsario.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import app.calsario.data.SecretStore
import app.calsario.data.markBootLocked
import app.calsario.service.GatewayService

/**
 * Starts the gateway service after boot when the gateway is enabled, not paused and
 * a session is stored.
 *
 * Pre-unlock (`ACTION_LOCKED_BOOT_COMPLETED` or `UserManager.isUserUnlocked()==false`)
 * we only remember "booted while locked". Post-unlock we start the service; if that
 * start fails, the locked-boot mark is recorded as well.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val userManager = context.getSystemService(UserManager::class.java)
        // A missing UserManager counts as unlocked, so the start is attempted.
        val unlocked = userManager?.isUserUnlocked ?: true
        // Either signal alone counts as locked. Only the mark is written, and nothing is loaded.
        if (intent.action == Intent.ACTION_LOCKED_BOOT_COMPLETED || !unlocked) {
            context.markBootLocked()
            return
        }
        val data = try {
            SecretStore(context).load()
        } catch (e: Exception) {
            // If the store is unreadable, nothing starts and no mark is written.
            return
        }
        if (data.gatewayEnabled && !data.userPaused && data.session.isNotBlank()) {
            try {
                GatewayService.start(context)
            } catch (e: Exception) {
                // A failed start leaves the same mark as a locked boot.
                context.markBootLocked()
            }
        }
    }
}
