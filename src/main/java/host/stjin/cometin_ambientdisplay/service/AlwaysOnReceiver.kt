/*
 * Handles screen on and off broadcasts while the ambient display module is enabled. On screen off
 * it either opens AmbientDisplayActivity directly, or, when the always-on preference is off,
 * starts whichever of the wave and lift watchers are enabled. On screen on it sends stop_wtw and
 * stop_wol, the actions AlwaysOnForegroundService uses to unregister its listeners.
 */
package host.stjin.cometin_ambientdisplay.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_ambientdisplay._BOOT.Services
import host.stjin.cometin_ambientdisplay.ambientdisplay.AmbientDisplayActivity
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs

class AlwaysOnReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        if (ModuleManager.getModuleStatus(context, "cometin_ambientdisplay")) {
            // The literal has the same value as Intent.ACTION_SCREEN_OFF, and equals on a null
            // action returns false, so an intent without an action does nothing.
            if (intent.action.equals("android.intent.action.SCREEN_OFF")) {
                Log.out(context, "AlwaysOnReceiver;onReceive():", "cometin_ambientdisplay", "Screen is off", false)
                // See if AOD or WTW is enabled
                val modulePrefs = ModulePrefs(context)
                // Always-on takes priority: when it is on, the wave and lift watchers are not
                // started even if they are enabled.
                if (modulePrefs.AODEnabled) {
                    // Screen turned off. Start the Always on display
                    Log.out(context, "AlwaysOnReceiver;onReceive():", "cometin_ambientdisplay", "Screen is off, starting always on display...", false)
                    val intent = Intent(context, AmbientDisplayActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_CLEAR_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("showNotification", false)
                    // KeepScreenOn is set only on this path, not on the sensor-triggered launch in
                    // the service.
                    intent.putExtra("KeepScreenOn", true)
                    context.startActivity(intent)
                } else {
                    // These two checks are independent, so both watchers can run at the same time.
                    if (modulePrefs.waveToWake) {
                        Log.out(context, "AlwaysOnReceiver;onReceive():", "cometin_ambientdisplay", "Screen is off, starting wave to wake service...", false)
                        Services.startAlwaysOnService(context, "start_wtw")
                    }
                    if (modulePrefs.wakeOnLift) {
                        Log.out(context, "AlwaysOnReceiver;onReceive():", "cometin_ambientdisplay", "Screen is off, starting wake on lift service...", false)
                        Services.startAlwaysOnService(context, "start_wol")
                    }
                }
            } else if (intent.action.equals(Intent.ACTION_SCREEN_ON)) {
                Log.out(context, "AlwaysOnReceiver;onReceive():", "cometin_ambientdisplay", "Screen is ON, stop WTW/WOL if running...", false)
                // Both stops are sent whichever watcher is running; the service reaches each
                // manager through ?., which does nothing for a watcher that was never started.
                Services.startAlwaysOnService(context, "stop_wtw")
                Services.startAlwaysOnService(context, "stop_wol")
            }
        }
    }
}
