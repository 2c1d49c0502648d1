/*
 * Checks the rules that MigrationToolManager, MigrationToolPrefs and RestoreBackupActivity follow,
 * without going through the screens. These rules are how a backup file is named, which
 * shared-prefs files a backup takes, how a backup's entries are sorted into modules and settings,
 * when the automatic backup is scheduled, and which old backups the clean-up removes. Tests write
 * prefs files straight into the app's shared_prefs folder and read backups back with the driver's
 * zip helpers. delayAt changes the default time zone and always restores it in finally, so later
 * code sees the zone it started with.
 */
package host.stjin.cometin.ui.migrationtool

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.app
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.backups
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.backupsDir
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.entries
import host.stjin.cometin.ui.migrationtool.MigrationToolDriver.sharedPrefsDir
import host.stjin.cometin.ui.migrationtool.prefs.MigrationToolPrefs
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity
import host.stjin.cometin.ui.migrationtool.ui.restore.RestoreBackupActivity.RestoreBackupData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The rules the migration tool's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MigrationToolRulesTest {
    @Before
    fun setUp() = MigrationToolDriver.prepare()

    /**
     * Creates shared_prefs if needed and writes body as the whole file, replacing any earlier
     * content.
     */
    private fun prefsFile(name: String, body: String) = File(sharedPrefsDir().apply { mkdirs() }, name).apply { writeText(body) }

    @Test
    fun backupNameIsPrefixPlusTheDateFormatSettingOrItsDefault() {
        val prefs = MigrationToolPrefs(app)
        // With no format set, the name is the current time in dd-MM-yyyy_HH:mm.
        assertEquals(SimpleDateFormat("dd-MM-yyyy_HH:mm").format(Date()), prefs.getBackupFileName())
        prefs.setDateFormat("yyyyMMdd")
        // One backup has the AUTO_ prefix and one has none. The prefix goes in front of the date,
        // and because digits sort before capital letters, the plain name comes first in the sorted
        // list.
        MigrationToolManager(app).makeCometinMigrationBackup("AUTO_")
        MigrationToolManager(app).makeCometinMigrationBackup()
        val day = SimpleDateFormat("yyyyMMdd").format(Date())
        assertEquals(listOf("$day.cmf", "AUTO_$day.cmf"), backups().map { it.name }.sorted())

        // A pattern that can't format (stored before it was checked) falls back to the default.
        prefs.setDateFormat("yyyy-bb")
        // With a bad pattern the default name comes back, and the invalid-format toast is the
        // latest one shown.
        assertEquals(SimpleDateFormat("dd-MM-yyyy_HH:mm").format(Date()), prefs.getBackupFileName())
        assertEquals("This is not a valid date format", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backupHoldsEveryPrefsFileNamedCometinUnderALeadingSlash() {
        // Empties shared_prefs so that only the files written here can reach the backup.
        sharedPrefsDir().listFiles()?.forEach { it.delete() }
        // Names that contain cometin are kept whatever surrounds it: at the start, after a package
        // name, after NOTES_ or after an underscore.
        val kept = listOf("host.stjin.cometin_preferences.xml", "cometin_caffeine.xml", "NOTES_cometin_sync.xml", "_cometin_cloud.xml")
        kept.forEach { prefsFile(it, "<map><string name=\"file\">$it</string></map>") }
        // Two files without cometin in their names, which must be left out.
        prefsFile("playcore_split_install_internal.xml", "<map />")
        prefsFile("_cache.xml", "<map />")

        MigrationToolManager(app).makeCometinMigrationBackup()
        val backup = backups().single()
        // Every kept file appears once, under its name with a leading slash and with its text
        // unchanged; comparing the whole map also proves nothing else was added.
        assertEquals(kept.associate { "/$it" to "<map><string name=\"file\">$it</string></map>" }, entries(backup))
    }

    @Test
    fun restoreSortsABackupsEntriesIntoModulesAndSettings() {
        listOf("cometin_caffeine.xml", "cometin_sync.xml", "NOTES_cometin_sync.xml", "host.stjin.cometin_BOOT.xml",
            "host.stjin.cometin_preferences.xml", "host.stjin.cometin_modules.xml", "_cometin_cloud.xml", "cometin_unknown.xml")
            .forEach { prefsFile(it, "<map />") }
        MigrationToolManager(app).makeCometinMigrationBackup()
        // RestoreBackupActivity needs read access to external storage before it opens the file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        // The restore screen takes the backup as a plain file path in backupUri.
        val open = Intent(app, RestoreBackupActivity::class.java).putExtra("backupUri", backups().single().path)
        Robolectric.buildActivity(RestoreBackupActivity::class.java, open).setup()
        MigrationToolDriver.idle()
        // Only cometin_caffeine and cometin_sync count as modules, with ids that are the file
        // names minus .xml; NOTES_cometin_sync.xml and cometin_unknown.xml are not among them.
        assertEquals(setOf("cometin_caffeine", "cometin_sync"), RestoreBackupData.backup_modules_id.toSet())
        assertEquals(setOf("cometin_caffeine.xml", "cometin_sync.xml"), RestoreBackupData.backup_modules_filename.toSet())
        // Three files map to named settings; host.stjin.cometin_modules.xml is in neither list.
        assertEquals(setOf("Start-up manager", "General settings", "Cometin Cloud"), RestoreBackupData.backup_settings_name.toSet())
        // The two settings lists run in parallel: the file name at each index belongs to the name
        // at the same index.
        assertEquals(RestoreBackupData.backup_settings_name.map {
            mapOf("Start-up manager" to "host.stjin.cometin_BOOT.xml", "General settings" to "host.stjin.cometin_preferences.xml",
                "Cometin Cloud" to "_cometin_cloud.xml")[it]
        }, RestoreBackupData.backup_settings_filename)
    }

    /** The delay of the scheduled backup when the local time is [hour]:[minute]. */
    private fun delayAt(hour: Int, minute: Int): Pair<Long, Long> {
        // Current UTC time, from which an offset is chosen that makes the local clock read
        // hour:minute.
        val utc = ZonedDateTime.now(ZoneOffset.UTC)
        // floorMod keeps the offset between -12:00 and +11:59. For example, at 20:00 UTC a request
        // for 3:30 gives 210 - 1200 + 720 = -270; floorMod(-270, 1440) = 1170, and 1170 - 720 =
        // 450 minutes, so +07:30, and 20:00 plus 7:30 reads 03:30 locally.
        val offsetMinutes = Math.floorMod(hour * 60 + minute - (utc.hour * 60 + utc.minute) + 12 * 60, 24 * 60) - 12 * 60
        val zone = ZoneOffset.ofTotalSeconds(offsetMinutes * 60)
        val before = TimeZone.getDefault()
        // Code that reads the default zone now sees hour:minute; finally puts the old zone back
        // even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try {
            val now = ZonedDateTime.now(zone)
            // The target is today's 05:00:00, or tomorrow's once that time has passed; at exactly
            // 05:00 it stays today.
            var five = now.withHour(5).withMinute(0).withSecond(0).withNano(0)
            if (five.isBefore(now)) five = five.plusDays(1)
            MigrationToolManager(app).scheduleBackup()
            // single() fails if scheduling left more than one run waiting.
            val work = backupWork().single { it.state == WorkInfo.State.ENQUEUED } // each schedule replaces the last
            val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
            // The work spec is read on its own thread, away from the test's main thread, where
            // Room by default rejects database queries.
            val delay = Executors.newSingleThreadExecutor().submit(Callable { dao.getWorkSpec(work.id.toString()).initialDelay }).get()
            // Returns the expected delay and the stored delay, both in milliseconds.
            return Duration.between(now, five).toMillis() to delay
        } finally {
            TimeZone.setDefault(before)
        }
    }

    @Test
    fun automaticBackupWaitsUntilTheNextFiveOClock() {
        MigrationToolManager(app).scheduleBackup()
        // With automatic backups off, scheduling enqueues nothing.
        assertEquals(emptyList<WorkInfo>(), backupWork()) // switched off: nothing scheduled
        MigrationToolPrefs(app).makeAutoBackups = true
        // Times on both sides of 05:00, with 4:58 and 5:01 right around it, plus the start and end
        // of the day.
        for ((hour, minute) in listOf(0 to 0, 3 to 30, 4 to 58, 5 to 1, 9 to 0, 12 to 0, 18 to 45, 22 to 0, 23 to 59)) {
            val (expected, delay) = delayAt(hour, minute)
            // Two seconds of slack cover the time between computing now and enqueuing the work.
            assertTrue("$hour:$minute: $delay ms, not about $expected", Math.abs(delay - expected) < 2_000)
        }
    }

    @Test
    fun cleanUpDeletesEveryBackupFileOlderThanAWeek() {
        val now = System.currentTimeMillis()
        fun backup(path: String, days: Double) = File(backupsDir(), path).apply {
            // Ages each file by moving its modification time back days days; fractional days allow
            // 6.9 and 7.1 on either side of the week.
            parentFile!!.mkdirs(); writeText(path); setLastModified(now - (days * TimeUnit.DAYS.toMillis(1)).toLong())
        }
        // Three files older than seven days, one of them in a subfolder.
        backup("old.cmf", 7.1); backup("AUTO_old.cmf", 30.0); backup("moved/AUTO_old.cmf", 8.0)
        backup("AUTO_new.cmf", 6.9); backup("new.cmf", 0.0)

        MigrationToolManager(app).cleanBackupsOlderThanAWeek()
        // Only the two files under a week old remain, so the clean-up reaches into subfolders and
        // ignores the AUTO_ prefix.
        assertEquals(listOf("AUTO_new.cmf", "new.cmf"), backups().map { it.name }.sorted())
        // The emptied subfolder itself is kept.
        assertTrue(File(backupsDir(), "moved").isDirectory)
    }
}
