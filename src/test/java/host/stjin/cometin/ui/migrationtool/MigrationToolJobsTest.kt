/*
 * Runs the migration tool's main jobs end to end, each starting from the app's More tab, with
 * MigrationToolDriver handling the taps, the permission answer, dialogs and the document picker.
 * It covers the storage prompt with its settings and quit paths, making a backup named by the
 * date-format setting, sharing it through the app's FileProvider, the question before overwriting,
 * and restoring from a picked file. Every test starts from MigrationToolDriver.prepare(), so the
 * share URI and the app's folders belong to that test's app.
 */
package host.stjin.cometin.ui.migrationtool

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.app
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.backups
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.click
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.clickText
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.dialogTexts
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.entries
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.idle
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.press
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.texts
import host.stjin.cometin.ui.migrationtool.prefs.MigrationToolPrefs
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The migration tool's jobs, each from the app's start (More tab, migration tool card). */
@RunWith(RobolectricTestRunner::class)
class MigrationToolJobsTest {
    @Before
    fun setUp() = MigrationToolDriver.prepare()

    @Test
    fun startScreenAsksForStorageThenGoesHomeOrOffersSettingsAndQuit() {
        // Opened without any answer to the prompt, so the start screen offers only Quit and
        // Continue.
        val denied = MigrationToolDriver.openFromMoreTab()
        assertTrue(texts(denied).containsAll(listOf("Quit", "Continue")))
        MigrationToolDriver.continueWithStorage(denied, grant = false)
        // Denying brings up the permission dialog; only its title and message are compared.
        assertEquals(listOf("Permissions required (1)", "The migration tool needs access to storage to make and read backups."),
            dialogTexts().take(2))
        // The positive button opens this app's details page in system settings, addressed by a
        // package: URI.
        press(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(denied).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:host.stjin.cometin", settings.dataString)
        clickText(denied.window.decorView, "Quit")
        // Quit finishes the tool.
        assertTrue(denied.isFinishing)

        // A new tool with storage granted moves on to the home screen, which reports that no
        // backup has been made yet.
        val granted = MigrationToolDriver.openFromMoreTab()
        MigrationToolDriver.continueWithStorage(granted, grant = true)
        assertTrue(texts(granted).containsAll(listOf("Make a backup now", "Last backup: never", "Previous backups", "Restore from file")))
    }

    @Test
    fun backupNowWritesANamedCmfOffersShareAndAsksBeforeOverwriting() {
        val tool = MigrationToolDriver.openHome()
        // The format is set after the home screen is up and before the tap; the expected name is
        // today's date in the same pattern plus .cmf.
        MigrationToolPrefs(app).setDateFormat("yyyy-MM-dd")
        val expected = SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".cmf"
        click(tool.window.decorView, R.id.frag_backup_now_card_migration_tool)

        // single() also proves the tap wrote exactly one file under BACKUPS.
        val backup = backups().single()
        assertEquals(expected, backup.name)
        // Entry names begin with a slash, and the introduction prefs file must be among them; if
        // it is missing, the failure message lists the keys that were found.
        assertTrue(entries(backup).keys.toString(), "/host.stjin.cometin_introduction.xml" in entries(backup))
        // After the backup, the home screen shows the new last-backup text and the completion
        // message.
        assertTrue(texts(tool).containsAll(listOf("Last backup: moments ago", "Backup completed")))

        // Share starts a chooser, and the actual send intent is carried inside it as EXTRA_INTENT.
        clickText(tool.window.decorView, "Share")
        val chooser = shadowOf(tool).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is served under the app's own provider authority.
        assertEquals("host.stjin.cometin.provider", shared.authority)
        // The provider's paths cover the backup folder: it answers with the backup's name and size.
        app.contentResolver.query(shared, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(backup.name, it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(backup.length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }

        // Replaces the backup's content with marker text, so the test can see whether the next tap
        // overwrites it.
        backup.writeText("older")
        click(tool.window.decorView, R.id.frag_backup_now_card_migration_tool)
        // The date and therefore the name are unchanged, so a second tap hits the existing file
        // and the tool asks first.
        assertEquals("File already exists", dialogTexts()[0])
        press(DialogInterface.BUTTON_NEGATIVE)
        // The negative answer leaves the existing file untouched.
        assertEquals("older", backup.readText())
        click(tool.window.decorView, R.id.frag_backup_now_card_migration_tool)
        // The positive answer overwrites it with a real backup again.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue("/host.stjin.cometin_introduction.xml" in entries(backup))
    }

    @Test
    fun restoreFromFileOpensThePickedBackupOrSaysItIsNoBackup() {
        // The documents provider is registered before any pick, so the picked URIs can be opened.
        MigrationToolDriver.installExternalStorageDocuments()
        val tool = MigrationToolDriver.openHome()
        click(tool.window.decorView, R.id.frag_backup_now_card_migration_tool)
        val download = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        // Makes one backup and copies it into Download as phone.cmf, outside the app's backup
        // folder.
        val moved = backups().single().copyTo(File(download, "phone.cmf"))
        // A fixed modification time, checked later against the copy the tool makes.
        moved.setLastModified(1_600_000_000_000)
        val notes = File(download, "notes.txt").apply { writeText("not a backup") }

        // The text file is picked first and the backup second: the dialog still showing after the
        // loop is the one the text file raised, and the started activity comes from the backup.
        for (picked in listOf(notes, moved)) {
            click(tool.window.decorView, R.id.frag_select_restore_card_migration_tool)
            // The restore card opens the document picker for any type.
            val picker = shadowOf(tool).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            assertEquals("*/*", picker.intent.type)
            // Answers the picker the way the system would, with the chosen file's document URI.
            shadowOf(tool).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().setData(MigrationToolDriver.pickedDocument(picked)))
            idle()
        }
        assertEquals("No valid backup", dialogTexts()[0])

        val restore = shadowOf(tool).nextStartedActivity
        assertEquals(RestoreBackupActivity::class.java.name, restore.component!!.className)
        // The restore screen receives a plain file path: the tool copies the picked document to
        // TMP/BACKUP.cmf in the app's external files folder.
        val copy = File(restore.getStringExtra("backupUri")!!)
        assertEquals(File(app.getExternalFilesDir(null), "TMP/BACKUP.cmf"), copy)
        // The copy keeps the picked file's bytes and its modification time.
        assertTrue(copy.readBytes().contentEquals(moved.readBytes()))
        assertEquals(1_600_000_000_000, copy.lastModified())
    }
}
