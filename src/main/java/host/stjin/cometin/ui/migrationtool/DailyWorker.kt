package host.stjin.cometin.ui.migrationtool

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import host.stjin.cometin.ui.migrationtool.prefs.MigrationToolPrefs

/**
 * The [Worker] class is used to start the backuping when triggered by the WorkManager
 * It is a really simple class because it only does the backup and schedules a new backup after that
 */
class DailyWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    private val ctx = ctx

    override fun doWork(): Result {
        // the system has notified us that we can now perform a backup
        val manager = MigrationToolManager(ctx)
        val prefs = MigrationToolPrefs(ctx)
        // The new backup is written before cleanup runs, so cleanup never runs without a fresh
        // auto backup being attempted first.
        manager.makeCometinMigrationBackup("AUTO_")
        if (prefs.deleteAutoBackups) { // only clean the backups if that option is enabled
            manager.cleanBackupsOlderThanAWeek()
        }

        // perform the new worker scheduling
        val newManager = MigrationToolManager(ctx)
        // Each run schedules the next one. If anything above throws, no further backup is
        // scheduled.
        newManager.scheduleBackup()

        // finished, return success
        return Result.success()
    }
}
