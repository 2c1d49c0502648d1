/*
 * Backs up the app's shared-preference files whose names contain "cometin_" into a zip archive
 * with a ".cmf" extension under BACKUPS in the app's external files folder, deletes backups older
 * than a week, and schedules a backup request with WorkManager. A manual backup runs
 * makeCometinMigrationBackup, then zipAll, then zipOrReportFailure, then zipTheActualFiles, which
 * calls the recursive zipFiles. With an Activity, the user gets a dialog before overwriting and a
 * snackbar with a share action when done. Without one, an existing file or any error produces a
 * failure notification. scheduleBackup replaces any pending request carrying TAGBACKUP, so
 * repeated calls leave one new request.
 */
package host.stjin.cometin.ui.migrationtool

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.snackbar.Snackbar
import com.google.common.util.concurrent.ListenableFuture
import host.stjin.cometin.R
import host.stjin.cometin.notifications.NotificationHelper
import host.stjin.cometin.ui.migrationtool.prefs.MigrationToolPrefs
import host.stjin.cometin.utils.log.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A null activity means no dialog or snackbar is shown, and problems are reported only by
 * notification.
 */
class MigrationToolManager(
    private val context: Context,
    private val activity: Activity? = null
) {
    /**
     * Groups the scheduled backup work so isWorkScheduled and cancelAllWorkByTag can find it.
     */
    private val TAGBACKUP: String = "TASK_HOST.STJIN.COMETIN.MIGRATIONTOOLMANAGER_BACKUP"
    private var migrationToolPrefs: MigrationToolPrefs = MigrationToolPrefs(context)


    /**
     * The prefix goes in front of the stored file name: prefix "auto_" and name "x" give
     * "auto_x.cmf".
     */
    fun makeCometinMigrationBackup(prefix: String = "") {
        zipAll(prefix)
    }

    /**
     * Walks BACKUPS recursively, skips directories and compares each file's last-modified time
     * with the current time minus seven days.
     */
    fun cleanBackupsOlderThanAWeek() {
        val directoryToBeCleaned = File("${context.getExternalFilesDir(null)}/BACKUPS/")
        for (f in directoryToBeCleaned.walkTopDown()) {
            if (f.isDirectory) {
                continue
            }
            if (f.exists()) {
                // Delete files last modified more than 7 days ago
                val weekAgo = Calendar.getInstance()
                // A file modified eight days ago is deleted, and one modified six days ago is
                // kept.
                weekAgo.add(Calendar.DAY_OF_YEAR, -7)
                val fileDate = Date(f.lastModified())
                if (fileDate.before(weekAgo.time)) {
                    f.delete()
                }
            } else {
                // File does not exist, create an empty file.
                f.createNewFile()
            }
        }
    }

    /**
     * Tapping outside cannot close the dialog. Overwrite zips into the same file, because
     * FileOutputStream truncates it, and cancel only dismisses.
     */
    private fun showFileExistDialog(zipFile: File, activity: Activity) {
        val alertDialog = AlertDialog.Builder(activity).create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setTitle(activity.getString(R.string.file_already_exist))
        alertDialog.setMessage(
            activity.getString(
                R.string.file_already_exist_desc
            )
        )

        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.overwrite)
        ) { _, _ ->
            zipOrReportFailure(zipFile, activity)
        }
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            activity.getString(R.string.cancel)
        ) { di, _ -> di.dismiss() }

        // The buttons are coloured in the show listener because getButton returns them only once
        // the dialog has been shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.grayish))
        }

        alertDialog.show()
    }


    /**
     * Creates the BACKUPS folder first so that the FileOutputStream for the zip can open.
     */
    private fun zipAll(prefix: String) {
        val folder = File(context.getExternalFilesDir(null), "BACKUPS")

        if (!folder.exists()) {
            folder.mkdirs()
        }

        val zipFile = File(
            "${context.getExternalFilesDir(null)}/BACKUPS/",
            prefix + migrationToolPrefs.getBackupFileName() + ".cmf"
        )

        //Check if zip exists and if so, show alert dialog
        if (zipFile.exists()) {
            // With no activity to ask, the existing backup is left untouched and a failure
            // notification is posted.
            if (activity != null) {
                showFileExistDialog(zipFile, activity)
            } else {
                NotificationHelper(context).cometinMigrationToolBackupFailedNotification()
            }

        } else {
            zipOrReportFailure(zipFile, activity)

        }


    }

    /**
     * Any exception is logged with the flag true and turned into a failure notification and is not
     * rethrown, so callers never see it.
     */
    private fun zipOrReportFailure(zipFile: File, activity: Activity?) {
        try {
            zipTheActualFiles(zipFile, activity)
        } catch (e: Exception) {
            Log.out(
                context, "MigrationToolManager;zipAll",
                "host.stjin.cometin", e.toString(), true
            )
            NotificationHelper(context).cometinMigrationToolBackupFailedNotification()
        }
    }

    /**
     * dataDir is the parent of filesDir, the app's data directory, whose shared_prefs folder holds
     * the SharedPreferences XML files. The method returns true whenever it finishes, and failures
     * arrive only as exceptions.
     */
    private fun zipTheActualFiles(zipFile: File, activity: Activity?): Boolean {

        val dataDir = context.filesDir.parent
        val sharedPrefsDir = File("$dataDir/shared_prefs/")



        // Write the files to the zip
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use {
            zipFiles(it, sharedPrefsDir, "")
            if (activity != null) {
                val snack = Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    context.resources.getString(R.string.backup_completed),
                    Snackbar.LENGTH_LONG
                ).setAction(context.getString(R.string.share)) {
                    // The share action passes the finished backup file to SnackBarTools.
                    SnackBarTools.shareBackup(context,zipFile)
                }

                snack.show()

            }
        }
        return true
    }

    /**
     * Reuses one 2048-byte buffer for all files. A directory gets an entry named with a trailing
     * separator and is then recursed into, with its name as the new parent path.
     */
    private fun zipFiles(zipOut: ZipOutputStream, sourceFile: File, parentDirPath: String) {
        val data = ByteArray(2048)

        for (f in sourceFile.listFiles()) {
            if (f.isDirectory) {
                val entry = ZipEntry(f.name + File.separator)
                entry.time = f.lastModified()
                entry.isDirectory
                entry.size = f.length()

                Log.out(
                    context, "MigrationToolManager;zipFiles()",
                    "host.stjin.cometin", "Adding Directory: ${f.name}", false
                )

                zipOut.putNextEntry(entry)

                //Call the method recursively
                zipFiles(zipOut, f, f.name)
                continue
            }


            if (f.name.contains(".zip")) {
                zipOut.closeEntry()
                zipOut.close()
            } else {



                FileInputStream(f).use { fi ->
                    BufferedInputStream(fi).use { origin ->
                        val path: String = parentDirPath + File.separator + f.name

                        // At the top level parentDirPath is "", so a matching file is stored as
                        // "/cometin_x.xml". Only names containing "cometin_" are written.
                        if (f.name.contains("cometin_")) {

                            Log.out(
                                context, "MigrationToolManager;zipFiles()",
                                "host.stjin.cometin", "Adding file: $path ", false
                            )
                            val entry = ZipEntry(path)
                            entry.time = f.lastModified()
                            entry.isDirectory
                            entry.size = f.length()
                            zipOut.putNextEntry(entry)

                            // Copies in chunks until read returns -1. A 5000-byte file is written
                            // as 2048, 2048 and then 904 bytes.
                            while (true) {
                                val readBytes = origin.read(data)
                                if (readBytes == -1) {
                                    break
                                }
                                zipOut.write(data, 0, readBytes)
                            }
                        } else {

                            // Non-matching files are opened but only logged, and nothing is
                            // written for them.
                            Log.out(
                                context, "MigrationToolManager;zipFiles()",
                                "host.stjin.cometin", "Skipping file: $path ", false
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs only when the auto-backup preference is on. RUNNING or ENQUEUED work with the tag is
     * cancelled before the new request is enqueued.
     */
    fun scheduleBackup() {
        //check if pref is enabled;
        if (migrationToolPrefs.makeAutoBackups) {
            if (!isWorkScheduled(TAGBACKUP)) {
                //Work is not scheduled, schedule
                initialSchedule(context)
            } else {
                //Work is already scheduled, cancel and reschedule
                WorkManager.getInstance().cancelAllWorkByTag(TAGBACKUP)
                initialSchedule(context)
            }
        }
    }

    /**
     * Blocks on the future until WorkManager answers. If the lookup throws, the result is false,
     * so a request is scheduled without cancelling.
     */
    private fun isWorkScheduled(tag: String): Boolean {
        val instance: WorkManager = WorkManager.getInstance()
        val statuses: ListenableFuture<List<WorkInfo>> = instance.getWorkInfosByTag(tag)
        try {
            var running = false
            val workInfoList = statuses.get()
            for (workInfo in workInfoList) {
                val state = workInfo.state
                // OR keeps the result true once any info is RUNNING or ENQUEUED.
                running = running or (state == WorkInfo.State.RUNNING) or (state == WorkInfo.State.ENQUEUED)
            }
            return running
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * The delay runs until the next 05:00:00 local time. At 23:30 today's 05:00 has passed, so 24
     * hours are added and the delay is 5.5 hours (19,800,000 ms). At 03:00 the delay is two hours.
     */
    private fun initialSchedule(context: Context) {
        val currentDate: Calendar = Calendar.getInstance()
        val dueDate: Calendar = Calendar.getInstance()
        dueDate[Calendar.HOUR_OF_DAY] = 5
        dueDate[Calendar.MINUTE] = 0
        dueDate[Calendar.SECOND] = 0
        if (dueDate.before(currentDate)) {
            dueDate.add(Calendar.HOUR_OF_DAY, 24)
        }
        val timeDiff: Long = dueDate.timeInMillis - currentDate.timeInMillis
        val dailyWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(DailyWorker::class.java)
                .setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
                .addTag(TAGBACKUP)
                .build()
        // A single one-time request is enqueued, and no repetition is set here.
        WorkManager.getInstance(context)
            .enqueue(dailyWorkRequest)
    }
}
