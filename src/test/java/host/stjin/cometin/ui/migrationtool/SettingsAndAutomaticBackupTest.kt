/*
 * Drives the migration tool's settings and its automatic backups through the real activity,
 * preferences and WorkManager, using `MigrationToolDriver` for clicks, dialogs, idling and the
 * backups folder. The first test changes the date format and switches automatic backups and their
 * clean-up, then makes a manual backup to see the format used in its name. The second makes two
 * backdated backups, sends the boot broadcast and runs the scheduled work by hand twice: the first
 * run backs up, removes the old backup and enqueues a fresh work item, and the second collides
 * with the first's file, fails and posts a notification.
 */
package host.stjin.cometin.ui.migrationtool

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.app
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.backups
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.clickRow
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.dialog
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.idle
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.press
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.texts
import host.stjin.cometin.ui.migrationtool.prefs.MigrationToolPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The tag must match the one the app puts on its backup work, or `backupWork` finds nothing.
 */
const val BACKUP_TAG = "TASK_HOST.STJIN.COMETIN.MIGRATIONTOOLMANAGER_BACKUP"

/**
 * `get()` blocks on the future, so each call reads the work list as it stands at that moment.
 */
fun backupWork(): List<WorkInfo> = WorkManager.getInstance(MigrationToolDriver.app).getWorkInfosByTag(BACKUP_TAG).get()

@RunWith(RobolectricTestRunner::class)
class SettingsAndAutomaticBackupTest {
    @Before
    fun setUp() = MigrationToolDriver.prepare()

    // Opens the date-format dialog from its settings row, types the pattern and confirms it with
    // the positive button.
    private fun enterDateFormat(tool: MigrationToolActivity, format: String) {
        clickRow(tool.window.decorView, "Date format of backup names")
        dialog().findViewById<TextInputEditText>(R.id.inputfield_text_dialog_TIET)!!.setText(format)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun settingsCheckTheDateFormatAndSwitchAutomaticBackups() {
        val tool = MigrationToolDriver.openHome()
        tool.findViewById<BottomNavigationView>(R.id.nav_view_migrationtool).selectedItemId = R.id.nav_settings_migration_tool
        idle()
        assertTrue(texts(tool).containsAll(listOf("Date format of backup names", "dd-MM-yyyy_HH:mm", "Make backups automatically", "Delete old backups")))

        // The letter b is not a `SimpleDateFormat` pattern letter, so this pattern is refused: a
        // toast appears and the shown format stays at the default.
        enterDateFormat(tool, "yyyy-MM-bb")
        assertEquals("This is not a valid date format", ShadowToast.getTextOfLatestToast())
        assertTrue("dd-MM-yyyy_HH:mm" in texts(tool))
        // Quoted text in a `SimpleDateFormat` pattern is copied literally without the quotes, so
        // this format names a backup mine_ followed by the year.
        enterDateFormat(tool, "'mine'_yyyy")
        assertTrue("'mine'_yyyy" in texts(tool))

        clickRow(tool.window.decorView, "Make backups automatically")
        assertTrue(MigrationToolPrefs(app).makeAutoBackups)
        // Switching automatic backups on leaves exactly one backup work item waiting.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), backupWork().map { it.state })
        clickRow(tool.window.decorView, "Delete old backups")
        assertTrue(MigrationToolPrefs(app).deleteAutoBackups)
        // A second click on the same row flips the preference back off; the test does not check
        // the work list after this.
        clickRow(tool.window.decorView, "Make backups automatically")
        assertFalse(MigrationToolPrefs(app).makeAutoBackups)

        tool.onBackPressed() // from the settings back to home
        idle()
        MigrationToolDriver.click(tool.window.decorView, R.id.frag_backup_now_card_migration_tool)
        // The manual backup uses the format saved earlier, so this year it is named mine_ plus the
        // four-digit year plus .cmf.
        assertEquals(listOf("mine_" + SimpleDateFormat("yyyy").format(Date()) + ".cmf"), backups().map { it.name })
    }

    /** Runs the work as the system's job scheduler does when its time has come, and waits for it. */
    private fun runScheduledWork(): WorkInfo {
        // Expects exactly one enqueued item; `single` fails the test if there are none or several.
        val work = backupWork().single { it.state == WorkInfo.State.ENQUEUED }
        // Starts the work at once, skipping whatever delay it was scheduled with.
        WorkManagerImpl.getInstance(app).startWork(work.id.toString())
        val deadline = System.currentTimeMillis() + 20_000
        // Idles the main looper until the work reaches a finished state, failing after 20 seconds
        // rather than looping forever.
        while (!WorkManager.getInstance(app).getWorkInfoById(work.id).get().state.isFinished) {
            check(System.currentTimeMillis() < deadline) { "the backup work did not finish" }
            idle()
        }
        return work
    }

    @Test
    fun bootSchedulesTheDailyWorkerThatBacksUpCleansUpReschedulesAndReportsFailure() {
        // The user switched automatic backups and their clean-up on, and made two backups earlier.
        val prefs = MigrationToolPrefs(app).apply { makeAutoBackups = true; deleteAutoBackups = true }
        // Each quoted name becomes the whole file name, giving eight_days.cmf and two_days.cmf,
        // whose modification times are then moved back 8 and 2 days.
        for ((name, days) in listOf("eight_days" to 8, "two_days" to 2)) {
            prefs.setDateFormat("'$name'")
            MigrationToolManager(app).makeCometinMigrationBackup()
            File(MigrationToolDriver.backupsDir(), "$name.cmf").setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong()))
        }
        // A day-only format makes the automatic name predictable and makes a second run on the
        // same day produce the same file name.
        prefs.setDateFormat("yyyy-MM-dd")

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val first = runScheduledWork()
        val auto = "AUTO_" + SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".cmf"
        // The eight-day backup is gone while the two-day one stays, so the clean-up cutoff lies
        // between those ages.
        assertEquals(listOf(auto, "two_days.cmf"), backups().map { it.name }.sorted())
        val next = backupWork().single { it.state == WorkInfo.State.ENQUEUED }
        // The run leaves a new work item with a different id, so the daily repeat is a freshly
        // enqueued work item rather than the same one.
        assertTrue(next.id != first.id)

        // The next run finds today's automatic backup already there: it fails and says so.
        runScheduledWork()
        // The failed run is the only thing that posted a notification, so `single` picks it.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Backup failed", shadowOf(notification).contentTitle)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MigrationToolActivity::class.java.name, opens.component!!.className)
    }
}
