package host.stjin.cometin_caffeine.util

import android.content.Context

/**
 * Whether a caffeine timer is running, kept in the module's preferences file so that the tile can
 * tell a running timer (which fills the tile through onTick) from an idle one.
 */
fun isCaffeineRunning(context: Context): Boolean {
    return context.getSharedPreferences("cometin_caffeine", Context.MODE_PRIVATE).getBoolean("caffeine_running", false)
}

fun setCaffeineRunning(context: Context, running: Boolean) {
    context.getSharedPreferences("cometin_caffeine", Context.MODE_PRIVATE).edit().putBoolean("caffeine_running", running).apply()
}
