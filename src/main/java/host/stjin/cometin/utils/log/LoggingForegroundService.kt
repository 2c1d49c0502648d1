/*
 * Keeps logging alive as a foreground service and reacts to the "mark" and "dump" actions sent
 * from its notification buttons. A mark appends a separator entry to the in-memory log. A dump
 * writes system info and all collected entries to a DUMP file, switches debugging off, clears the
 * cache and the log, and stops the service.
 */
package host.stjin.cometin.utils.log

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.widget.Toast

import host.stjin.cometin.R
import host.stjin.cometin.cache.CacheManager

class LoggingForegroundService : Service() {
    private lateinit var logClass: LogClass

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, skips everything, including startForeground.
        intent?.also { intent ->
            logClass = LogClass(applicationContext)
            startForeground(
                applicationContext.resources.getInteger(R.integer.ID_notification_logging_foreground),
                logClass.loggingForegroundNotification()
            )

            when (intent.action) {
                "dump" -> {
                    dumpLogs()
                    val cacheManager = CacheManager(applicationContext)
                    cacheManager.putCacheBool("debug", false)
                    cacheManager.clearCache()
                    // Written again because clearCache just wiped the false stored before it.
                    cacheManager.putCacheBool("debug", false)
                    Log.app_log.clear()
                    onDestroy()
                }
                "mark" -> {
                    // Recorded only while the debug flag is still on, since Log.out ignores calls
                    // otherwise.
                    Log.out(
                        applicationContext,
                        "",
                        "",
                        "MARK ======================================================"
                    )
                    Toast.makeText(
                        applicationContext,
                        applicationContext.resources.getString(R.string.mark_added),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }


        return START_STICKY
    }

    private fun logSystemInfo() {
        Log.out(
            applicationContext,
            "logSystemInfo()",
            "host.stjin.cometin",
            Log.getSystemInfo(applicationContext)
        )
    }


    private fun dumpLogs() {
        // Runs first so the system info block is the last entry in app_log when the list is
        // written. The list's toString wraps the entries in brackets and separates them with
        // commas.
        logSystemInfo()
        val customizedExceptionHandler = CustomizedExceptionHandler(applicationContext)
        // Write the collected log entries to a dump file
        customizedExceptionHandler.writeToFile(false, Log.app_log.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        stopSelf()
    }


}
