/*
 * Polls usage stats on a timer to find the most recently used package. When that package differs
 * from the one last handled, it sends ImmersiveService a "start" intent carrying the package's
 * immersive mode, or a "stop" intent when that mode is -1. The companion fields hold the current
 * and previous package and the global mode, and they are shared with the timer thread. onCreate
 * must set context and currentModulePreferences before the task first runs, one second after
 * scheduling. The service shuts itself down when no per-package modes are stored or the module is
 * inactive.
 */
package host.stjin.cometin_immersive.service

import android.annotation.SuppressLint
import android.app.Service
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_immersive.prefs.ModulePrefs
import java.util.SortedMap
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap

class AppCheckServices : Service() {
    companion object {
        /**
         * Package found by the latest poll; it is compared with previousApp so an intent is sent
         * only when the foreground package changes.
         */
        var currentApp = ""
        /**
         * Package for which an intent was last sent; it starts empty, so the first poll that finds
         * any package sends an intent.
         */
        var previousApp = ""
        /**
         * Global mode read in onCreate; it is the default returned by getImmersiveModeForPackage
         * for packages without their own mode.
         */
        var originalImmersiveMode = 1
    }

    private lateinit var currentModulePreferences: ModulePrefs
    private var context: Context? = null
    private var timer: Timer? = null

    private val updateTask: TimerTask = object : TimerTask() {
        // Runs on the Timer's background thread every three seconds.
        override fun run() {
            if (isConcernedAppIsInForeground()) {
                Log.out(
                    applicationContext,
                    "updateTask:object",
                    "cometin_immersive",
                    "Current app: $currentApp\nPrevious app: $previousApp",
                    false
                )
                // Example: polls that see A, A, B send intents only for the first A and for B.
                if (currentApp != previousApp) {
                    Log.out(
                        applicationContext,
                        "updateTask:object",
                        "cometin_immersive",
                        "Setting immersive to: ${
                            currentModulePreferences.getImmersiveModeForPackage(
                                currentApp, originalImmersiveMode
                            )
                        }",
                        false
                    )
                    val immersiveIntent =
                        Intent(context, ImmersiveService::class.java)
                    // Carried in the intent so that ImmersiveService applies this per-app mode on
                    // "start" while the stored global mode stays the user's choice.
                    immersiveIntent.putExtra(
                        "immersivemode", currentModulePreferences.getImmersiveModeForPackage(
                            currentApp, originalImmersiveMode
                        )
                    )
                    // A result of -1 selects "stop"; any other value selects "start".
                    if (currentModulePreferences.getImmersiveModeForPackage(
                            currentApp, originalImmersiveMode
                        )
                        != -1
                    ) {
                        immersiveIntent.action = "start"
                    } else {
                        immersiveIntent.action = "stop"
                    }
                    applicationContext.startService(immersiveIntent)
                    // Recorded only after the intent is sent, so a package that stays in front is
                    // not sent again.
                    previousApp = currentApp
                }
            }
        }
    }

    /**
     * Stores the most recently used package from the usage stats as the current app.
     * Returns false when no usage stats are available.
     */
    @SuppressLint("WrongConstant")
    fun isConcernedAppIsInForeground(): Boolean {
        // Throws if called before onCreate has assigned context.
        val usageStatsManager =
            context!!.getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager

        // We get daily usage stats from the epoch until now
        val stats =
            usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis()
            )
        if (stats != null) {
            // Sort the stats by the last time used
            val mySortedMap: SortedMap<Long, UsageStats> = TreeMap<Long, UsageStats>()
            for (usageStats in stats) {
                // The map is keyed by lastTimeUsed, so entries with equal timestamps keep only the
                // last one iterated, and lastKey is the most recent use.
                mySortedMap[usageStats.lastTimeUsed] = usageStats
            }
            if (!mySortedMap.isEmpty()) {
                // This logs the companion value from the previous poll, because it is read before
                // the assignment below.
                Log.out(
                    applicationContext,
                    "isConcernedAppIsInForeground:Get()",
                    "cometin_immersive",
                    "isEmpty:no - $currentApp",
                    false
                )
                // This local shadows the companion field, which is then set explicitly on the next
                // line.
                val currentApp = mySortedMap[mySortedMap.lastKey()]!!.packageName
                AppCheckServices.currentApp = currentApp
                return true
            } else {
                Log.out(
                    applicationContext,
                    "isConcernedAppIsInForeground:Get()",
                    "cometin_immersive",
                    "isEmpty:yes",
                    false
                )
            }
        }
        return false
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        currentModulePreferences = ModulePrefs(applicationContext)
        timer = Timer("AppCheckServices")
        // First run after 1000 ms, then every 3000 ms at a fixed rate.
        timer!!.scheduleAtFixedRate(updateTask, 1000, 3000)
        // Read after scheduling, and relies on the one-second delay to be set before the first
        // run.
        originalImmersiveMode = currentModulePreferences.immersiveMode
        // onDestroy is called directly to cancel the timer and request stopSelf when no package
        // has its own mode.
        if (currentModulePreferences.getPackageImmersiveModeCount() == 0) onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Check if the module is active
        if (!ModuleManager.getModuleStatus(applicationContext, "cometin_immersive")) {
            // An inactive module stops the timer and the service, yet START_STICKY is still
            // returned.
            onDestroy()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.out(
            applicationContext,
            "AppCheckService;onDestroy():",
            "cometin_immersive",
            "Killing service...",
            false
        )

        // Stop running services
        timer?.cancel()
        // Cleared so the safe call above does nothing if onDestroy runs again.
        timer = null
        stopForeground(true)
        stopSelf()
    }
}
