/*
 * Polls usage statistics to find the most recently used package. When that package differs from
 * the one handled last, it writes the package's stored orientation, or the saved fallback, into
 * the global orientation preference. It then sends a "restart" action to RotationControlService.
 * currentApp, previousApp and originalOrientation are companion fields, so every instance in the
 * process shares them. onCreate and onStartCommand set the fallback, and the timer task reads it.
 * The service shuts down when no per-package entries exist or the module is off.
 */
package host.stjin.cometin_betterrotation.service

import android.app.Service
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_betterrotation.prefs.ModulePrefs
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap

/**
Get current app's Foreground Service
 */

class AppCheckServices : Service() {

    /**
     * Runs updateTask on its own thread and is cancelled and cleared in onDestroy.
     */
    private var timer: Timer? = null
    private var context: Context? = null
    private lateinit var currentModulePreferences: ModulePrefs

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * previousApp starts empty, so the first package the timer finds always counts as a change.
     */
    companion object {
        var currentApp = ""
        var previousApp = ""
        var originalOrientation = 1
    }

    override fun onCreate() {
        super.onCreate()

        context = applicationContext
        currentModulePreferences = ModulePrefs(applicationContext)
        timer = Timer("AppCheckServices")

        // The first check comes after 1 s, then one every 3 s at a fixed rate, on the timer's
        // thread rather than the main thread.
        timer!!.scheduleAtFixedRate(updateTask, 1000, 3000)

        // Takes the global orientation before any app-specific value replaces it, so apps without
        // an entry get this value back.
        originalOrientation = currentModulePreferences.orientation

        // Without per-package entries there is nothing to apply.
        if (currentModulePreferences.getPackageOrientationCount() == 0) {
            // Kill self
            this.onDestroy()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!ModuleManager.getModuleStatus(applicationContext, "cometin_betterrotation")) {
            this.onDestroy()
        }
        // A start from the screen follows a change of the global orientation: take it as the new
        // fallback, as the notification actions do.
        // A value equal to the one applied for the app on top is that app's own, not a global one.
        if (currentModulePreferences.orientation != currentModulePreferences.getOrientationModeForPackage(previousApp, originalOrientation)) {
            originalOrientation = currentModulePreferences.orientation
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.out(applicationContext, "AppCheckService;onDestroy():", "cometin_betterrotation", "Killing service...", false)
        timer?.cancel()
        timer = null

        // Removes any foreground notification along with stopping the service.
        stopForeground(true)
        stopSelf()
    }

    private val updateTask: TimerTask = object : TimerTask() {
        override fun run() {
            // Fetch the app on top
            if (isConcernedAppIsInForeground) {
                Log.out(applicationContext, "updateTask:object", "cometin_betterrotation", "Current app: $currentApp\nPrevious app: $previousApp", false)
                // On top, so let's see if we need to change orientation

                if (currentApp != previousApp) {
                    Log.out(applicationContext, "updateTask:object", "cometin_betterrotation", "Setting orientation to: ${currentModulePreferences.getOrientationModeForPackage(currentApp, originalOrientation)}", false)
                    currentModulePreferences.orientation =
                        currentModulePreferences.getOrientationModeForPackage(currentApp, originalOrientation)

                    val intent = Intent(context, RotationControlService::class.java)
                    intent.action = "restart"
                    applicationContext.startService(intent)
                    previousApp = currentApp
                }
            }
        }
    }

    /**
     * Reading this property also sets currentApp as a side effect. It is true whenever any usage
     * stats exist, whatever the package.
     */
    val isConcernedAppIsInForeground: Boolean
        get() {
            val mUsageStatsManager =
                this.context!!.getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
            val time = System.currentTimeMillis()
            // Queries daily buckets covering everything from epoch 0 up to now.
            val usageStatsList =
                mUsageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY,
                    0,
                    time
                )
            if (usageStatsList == null) {
                return false
            }
            // Keys are lastTimeUsed, so lastKey() is the most recent package. Entries with an
            // equal timestamp overwrite each other.
            val mySortedMap = TreeMap<Long, UsageStats>()
            for (usageStats in usageStatsList) {
                mySortedMap[usageStats.lastTimeUsed] = usageStats
            }
            if (mySortedMap.isEmpty()) {
                Log.out(applicationContext, "isConcernedAppIsInForeground:Get()", "cometin_betterrotation", "isEmpty:yes", false)
                return false
            }
            // This logs the previous currentApp, because the new one is assigned only on the next
            // line.
            Log.out(applicationContext, "isConcernedAppIsInForeground:Get()", "cometin_betterrotation", "isEmpty:no - $currentApp", false)
            currentApp = mySortedMap[mySortedMap.lastKey()]!!.packageName
            return true
        }
}
