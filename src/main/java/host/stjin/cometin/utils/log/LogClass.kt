/*
 * Drives the debug logging feature. createLogService checks storage permission, turns on the
 * "debug" flag, starts LoggingForegroundService and installs the crash handler that writes trace
 * files. The service then asks loggingForegroundNotification for its persistent notification,
 * whose mark and dump buttons send actions back to that service. logErrorInNotification shows one
 * error with a share button, and clearLogs empties the LOGS folder that crash traces and dumps are
 * written to.
 */
package host.stjin.cometin.utils.log

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import host.stjin.cometin.R
import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.utils.NotificationUtils

import java.io.File

class LogClass(private val context: Context) {
    private var notificationManager: NotificationManager

    init {
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Every error uses the same notification ID, so a newer error replaces the one already shown
     * instead of stacking.
     */
    fun logErrorInNotification(datetime: String, method: String, module: String, log: String) {
        val CHANNEL_ID = NotificationUtils.createNotificationChannel(
            notificationManager,
            context.getString(R.string.channel_id_logging),
            context,
            NotificationUtils.NotificationTypes.URGENT
        )


        val sharingIntent = Intent()
        sharingIntent.apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // The shared text holds the time, method and log but not the module, which appears
            // only in the title.
            putExtra(
                Intent.EXTRA_TEXT,
                "$datetime || $method\n$log"
            )
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the latest
        // extras, which matches the single notification that gets replaced.
        val shareIntent = PendingIntent.getActivity(
            context,
            0,
            Intent.createChooser(
                sharingIntent,
                context.resources.getString(R.string.share_logs)
            ),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.resources.getString(R.string.cometin_error_catch, module))
            .setContentText(log).setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(
                R.drawable.ic_error_24px,
                context.getString(R.string.share_logs),
                shareIntent
            )
            .setSmallIcon(R.drawable.ic_error_24px)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$method\n$log")
            )


        notificationManager.notify(
            context.resources.getInteger(R.integer.ID_notification_error_catch),
            builder.build()
        )
    }

    /**
     * If storage permission is missing, this only shows a toast and prompts for it. After granting
     * it, the caller has to invoke this again.
     */
    fun createLogService(activity: Activity) {
        if (setupPermissions(activity)) {
            Toast.makeText(context, "This is not how you become a developer", Toast.LENGTH_SHORT)
                .show()
            CacheManager(context).putCacheBool("debug", true)
            val serviceIntent = Intent(context, LoggingForegroundService::class.java)
            // startForegroundService exists only from API 26. From that level on the service must
            // call startForeground soon after starting, which onStartCommand does.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            // The handler is built before it is installed so that it captures the previous default
            // handler. Building it after setDefaultUncaughtExceptionHandler would make it pass
            // crashes to itself.
            val customizedExceptionHandler = CustomizedExceptionHandler(context)
            Thread.setDefaultUncaughtExceptionHandler(customizedExceptionHandler)
        } else {
            Toast.makeText(
                context,
                context.resources.getString(R.string.storage_permissions_required),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun setupPermissions(activity: Activity): Boolean {
        val permission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission, so prompt the user
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                context.resources.getInteger(R.integer.ID_notification_logging_foreground)
            )
        }

        // Reports the permission as it was checked before any answer to the prompt arrives, so the
        // call that raises the prompt returns false.
        return permission == PackageManager.PERMISSION_GRANTED
    }

    fun loggingForegroundNotification(): Notification {
        // Get notification channel
        val CHANNEL_ID = NotificationUtils.createNotificationChannel(
            notificationManager,
            context.getString(R.string.channel_id_logging),
            context,
            NotificationUtils.NotificationTypes.BACKGROUND
        )


        // Set up pending intent for dump logs
        val dumpIntent = Intent(context, LoggingForegroundService::class.java)
        dumpIntent.action = "dump"
        // Both service intents use request code 0 but differ by action, so Android keeps them as
        // two distinct PendingIntents.
        val dumpPendingIntent = PendingIntent.getService(context, 0, dumpIntent, 0)


        // Set up pending intent for adding a marker
        val markIntent = Intent(context, LoggingForegroundService::class.java)
        markIntent.action = "mark"
        val markPendingIntent = PendingIntent.getService(context, 0, markIntent, 0)



        // The service uses this as its foreground notification. The mark and dump buttons come
        // back to onStartCommand as those action strings.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.resources.getString(R.string.logging_active))
            .setContentText(
                context.resources.getString(R.string.logging_active_desc)
            ).addAction(
                R.drawable.ic_bug_report_24px,
                context.getString(R.string.add_mark),
                markPendingIntent
            ).addAction(
                R.drawable.ic_bug_report_24px,
                context.getString(R.string.dump_logs),
                dumpPendingIntent
            ).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setSmallIcon(R.drawable.ic_bug_report_24px)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.resources.getString(R.string.logging_active_desc))
            )
            .build()

    }

    /**
     * Deletes every entry directly inside LOGS, crash traces and dumps alike, and keeps the folder
     * itself. If the folder does not exist, nothing happens.
     */
    fun clearLogs() {
        val outFile = File(context.getExternalFilesDir(null), "LOGS")
        if (outFile.isDirectory) {
            val children = outFile.list()!!
            for (i in children.indices) {
                File(outFile, children[i]).delete()
            }
        }
    }
}
