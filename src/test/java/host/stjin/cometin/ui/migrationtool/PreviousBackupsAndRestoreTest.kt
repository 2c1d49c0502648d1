/*
 * Drives the previous-backups list and the restore screen, starting from the migration tool's home
 * screen. backUp makes each backup through the home card with a quoted date pattern so the file
 * gets a fixed name, then ages it by moving its modification time. row and check find a shown text
 * and tap a control in the same list row, so they depend on the rows' view nesting. The tests
 * cover grouping by age in newest-first order, the restore, share and delete actions, clearing all
 * backups, restoring chosen files into shared_prefs with missing modules installed, and the
 * failure dialog.
 */
package host.stjin.cometin.ui.migrationtool

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import host.stjin.cometin.R
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.app
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.backups
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.backupsDir
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.click
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.clickText
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.dialogTexts
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.entries
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.find
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.idle
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.press
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.sharedPrefsDir
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.texts
import host.stjin.cometin.ui.migrationtool.prefs.MigrationToolPrefs
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs on a 360dp by 1000dp screen, so more list rows fit without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class PreviousBackupsAndRestoreTest {
    @Before
    fun setUp() = MigrationToolDriver.prepare()

    /**
     * One day in milliseconds, used to age the backups.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    /** Backs up through the home screen under [name] (its date format), then ages the file by [daysOld]. */
    private fun backUp(tool: MigrationToolActivity, name: String, daysOld: Int = 0): File {
        // Quotes make SimpleDateFormat print the text literally, so a name of b gives b.cmf.
        MigrationToolPrefs(app).setDateFormat("'$name'")
        click(tool.window.decorView, R.id.frag_backup_now_card_migration_tool)
        // Moving the modification time after the backup makes the file daysOld days old; 10 puts
        // it ten days back.
        return File(backupsDir(), "$name.cmf").apply { setLastModified(System.currentTimeMillis() - daysOld * day) }
    }

    private fun row(tool: MigrationToolActivity, name: String, part: Int) {
        // The row is found by its subtitle, which is the file name.
        val subtitle = find(tool.window.decorView) { it is TextView && it.isShown && it.text == "$name.cmf" }!!
        ((subtitle.parent.parent as View).findViewById<View>(part)).performClick()
        idle()
    }

    @Test
    fun previousBackupsListNewestFirstUnderHeadersAndRestoreShareDeleteOneOrAll() {
        val tool = MigrationToolDriver.openHome()
        // Backups are made in mixed order, with ages of 70, 10, 0, 40 and 2 days.
        for ((name, age) in listOf("d" to 70, "b" to 10, "a" to 0, "c" to 40, "e" to 2)) backUp(tool, name, age)
        click(tool.window.decorView, R.id.frag_prev_backups_card_migration_tool)

        // Keeps only file names and the four group headers, in the order they appear on screen.
        val shown = texts(tool).filter { it.endsWith(".cmf") || it in listOf("Recently", "Last week", "Last month", "A long time ago") }
        // Ages of 0 and 2 days fall under Recently, 10 under Last week, 40 under Last month and 70
        // under A long time ago, and each group lists its newest file first.
        assertEquals(listOf("Recently", "a.cmf", "e.cmf", "Last week", "b.cmf", "Last month", "c.cmf", "A long time ago", "d.cmf"), shown)

        row(tool, "b", R.id.migration_tool_restore_backup_list_item)
        // Restoring opens RestoreBackupActivity on a copy with the same bytes and modification
        // time as b.cmf.
        val restore = shadowOf(tool).nextStartedActivity
        assertEquals(RestoreBackupActivity::class.java.name, restore.component!!.className)
        val copy = File(restore.getStringExtra("backupUri")!!)
        assertTrue(copy.readBytes().contentEquals(File(backupsDir(), "b.cmf").readBytes()))
        assertEquals(File(backupsDir(), "b.cmf").lastModified(), copy.lastModified())

        row(tool, "c", R.id.migration_tool_prev_backups_list_item_share)
        val send = shadowOf(tool).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Share wraps a send intent whose stream URI ends with the file's place under BACKUPS.
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.toString().endsWith("/BACKUPS/c.cmf"))

        row(tool, "e", R.id.migration_tool_prev_backups_list_item_delete)
        assertEquals("Delete backup", dialogTexts()[0])
        press(DialogInterface.BUTTON_POSITIVE)
        // The row leaves the list at once and the deleted message shows.
        assertFalse("e.cmf" in texts(tool))
        assertTrue("Backup deleted" in texts(tool))
        idle(5_000) // the snackbar times out; only then the file goes
        // Only e.cmf is gone.
        assertEquals(listOf("a.cmf", "b.cmf", "c.cmf", "d.cmf"), backups().map { it.name }.sorted())

        clickText(tool.window.decorView, "Clear all backups")
        assertEquals("Are you sure you want to delete all backups? This cannot be undone.", dialogTexts()[1])
        // Clearing all asks first, then removes the BACKUPS folder itself and resets the home card
        // to never.
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(backupsDir().exists())
        assertTrue(texts(tool).containsAll(listOf("Last backup: never", "All backups deleted")))
    }

    /**
     * Opens the list, taps the named row's restore control, and brings the restore screen to
     * resumed through the driver.
     */
    private fun openRestore(tool: MigrationToolActivity, name: String): RestoreBackupActivity {
        click(tool.window.decorView, R.id.frag_prev_backups_card_migration_tool)
        row(tool, name, R.id.migration_tool_restore_backup_list_item)
        return MigrationToolDriver.start(tool) as RestoreBackupActivity
    }

    /**
     * Ticks the row titled title. The modules page and the settings page use different checkbox
     * ids, so the modules id is tried first and the settings id is used when it is absent.
     */
    private fun check(restore: RestoreBackupActivity, title: String) {
        val titleView = find(restore.window.decorView) { it is TextView && it.isShown && it.text == title }!!
        ((titleView.parent.parent as View).findViewById<CheckBox>(R.id.migration_tool_restore_backup_modules_item_select_checkbox)
            ?: (titleView.parent.parent as View).findViewById(R.id.migration_tool_restore_backup_settings_item_select_checkbox)).performClick()
        idle()
    }

    @Test
    fun restoreScreenRestoresChosenFilesIntoSharedPrefsAndInstallsMissingModules() {
        val tool = MigrationToolDriver.openHome()
        // The caffeine module's own settings file, as the module writes it.
        val caffeine = app.getSharedPreferences("cometin_caffeine", android.content.Context.MODE_PRIVATE)
        // commit() writes synchronously, so the file is on disk before the backup reads
        // shared_prefs.
        caffeine.edit().putBoolean("turn_off_screen", true).commit()
        // Cloud settings also go into the backup, which the settings page later refuses to
        // restore.
        CometinCloudPreferenceHelper.getPrefs(app).edit().putString("host_name", "desk").commit()
        idle()
        // The backup's entries are kept for comparing against the restored files.
        val saved = entries(backUp(tool, "before"))
        // Afterwards the user changes settings and removes the module.
        caffeine.edit().putBoolean("turn_off_screen", false).commit()
        // The migration tool's own settings are changed too, so restoring them can be seen.
        MigrationToolPrefs(app).setDateFormat("yyyy")
        // The module is removed, so the restore has to install it.
        ModuleManager(app).removeModule("cometin_caffeine")
        idle()
        assertFalse(ModuleManager(app).isModuleInstalled("cometin_caffeine"))

        val restore = openRestore(tool, "before")
        assertTrue(texts(restore).containsAll(listOf("Modules", "Settings", "Select the modules you want to restore",
            "Caffeine", "Install required", "Modules that are not installed will be downloaded when the backup is restored.")))
        // Restore stays disabled until something is ticked.
        assertFalse(restore.findViewById<View>(R.id.activity_restore_backup_button_migrationtool).isEnabled)
        check(restore, "Caffeine")
        // Switches to the settings page, the pager's second page.
        restore.findViewById<ViewPager>(R.id.activity_restore_backup_view_pager).currentItem = 1
        idle()
        assertTrue(texts(restore).containsAll(listOf("Cometin settings", "Migration tool", "Introduction", "Cometin Cloud",
            "Cometin cloud settings cannot be restored from a backup.")))
        val cloud = find(restore.window.decorView) { it is TextView && it.isShown && it.text == "Cometin Cloud" }!!
        // The cloud row's checkbox is disabled, so cloud settings cannot be chosen.
        assertFalse((cloud.parent.parent as View).findViewById<View>(R.id.migration_tool_restore_backup_settings_item_select_checkbox).isEnabled)
        check(restore, "Migration tool")

        clickText(restore.window.decorView, "Restore")
        assertEquals("Backup restored", dialogTexts()[0])
        // The ticked files come back exactly as they were in the backup.
        assertEquals(saved["/cometin_caffeine.xml"], File(sharedPrefsDir(), "cometin_caffeine.xml").readText())
        assertEquals(saved["/host.stjin.cometin_migrationtool.xml"], File(sharedPrefsDir(), "host.stjin.cometin_migrationtool.xml").readText())
        // Play Core has the module installed, or is installing it.
        assertTrue(ModuleManager(app).isModuleInstalled("cometin_caffeine") || "cometin_caffeine" in ModuleManager.moduleInstallQueue)
        press(DialogInterface.BUTTON_NEGATIVE) // Restart Cometin
        // When an install is still queued, restarting warns first, and force stop goes ahead
        // anyway.
        if (ModuleManager.moduleInstallQueue.isNotEmpty()) {
            assertEquals("Modules are still installing", dialogTexts()[0])
            press(DialogInterface.BUTTON_NEUTRAL) // Force stop
        }
        // Either way the app ends by killing its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun restoreScreenReportsAFailedRestore() {
        val tool = MigrationToolDriver.openHome()
        backUp(tool, "gone")
        val restore = openRestore(tool, "gone")
        restore.findViewById<ViewPager>(R.id.activity_restore_backup_view_pager).currentItem = 1
        idle()
        // Ticks a setting so that Restore is enabled.
        check(restore, "Introduction")
        // Deletes the temporary copy the restore reads from, which makes the restore fail.
        File(app.getExternalFilesDir(null), "TMP/BACKUP.cmf").delete()
        clickText(restore.window.decorView, "Restore")
        assertEquals(listOf("Restoring backup failed", "The backup could not be restored."), dialogTexts().take(2))
        press(DialogInterface.BUTTON_NEGATIVE)
        // The failure dialog's negative button closes the restore screen.
        assertTrue(restore.isFinishing)
    }
}
