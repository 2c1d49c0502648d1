/*
 * Briefly keeps the CPU awake by taking a wake lock with a timeout.
 */
package host.stjin.cometin_sync.utils

import android.content.Context
import android.os.PowerManager
import host.stjin.cometin.utils.log.Log

class WakeLockHelper {

    fun wakeUpDevice(context: Context) {
        Log.out(context, "wakeUpDevice()", "cometin_sync", "Waking device", false)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running but leaves the screen and keyboard backlight
        // off.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "host.stjin.cometin_sync:WakeLockerHelper"
        )
        // The timeout releases the lock after five seconds.
        wakeLock.acquire(5000)
    }
}
