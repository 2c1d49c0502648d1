/*
 * Turns the screen on from the given Context by holding wake locks from PowerManager only for an
 * instant. The call logs first, then acquires and at once releases a screen-waking full lock, then
 * does the same with a partial lock under the same tag.
 */
package host.stjin.cometin_ambientdisplay.ambientdisplay

import android.content.Context
import android.os.PowerManager
import host.stjin.cometin.utils.log.Log

class AmbientDisplay {
    fun wakeUpDevice(context: Context) {
        Log.out(context, "wakeUpDevice()", "cometin_ambientdisplay", "Waking device...", false)
        // This turns the screen on briefly
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. ON_AFTER_RELEASE
        // keeps it lit for a while after the release on the line below, so the 5000 ms timeout is
        // never reached.
        var wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.FULL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, "host.stjin.cometin_ambientdisplay:AmbientDisplay")
        wl.acquire(5000)
        wl.release()

        // Briefly hold and release a partial wake lock
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "host.stjin.cometin_ambientdisplay:AmbientDisplay")
        wl.acquire(5000)
        wl.release()

    }
}
