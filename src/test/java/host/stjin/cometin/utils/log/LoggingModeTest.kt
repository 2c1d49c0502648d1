/*
 * Checks the logging mode end to end against the real app under Robolectric. A deep link asks for
 * storage permission and, once granted, starts the logging foreground service, sets the debug
 * cache flag and installs the crash handler. The service's mark and dump commands write a DUMP_
 * file under the LOGS folder, clear the flag and stop the service. The crash handler writes a
 * CRASH_ file and then passes the throwable on to the handler that was installed before it.
 */
package host.stjin.cometin.utils.log

import android.Manifest
import android.content.Intent
import android.net.Uri
import host.stjin.cometin.AppHost
import host.stjin.cometin.R
import host.stjin.cometin.cache.CacheManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoggingModeTest {
    @Before
    fun setUp() = AppHost.prepare()

    /**
     * The folder the logging code writes both dump and crash files into, read fresh on each
     * access.
     */
    private val logs get() = File(AppHost.app.getExternalFilesDir(null), "LOGS")

    @Test
    fun loggingLinkAsksForStorageThenStartsLoggingOnTheAnswer() {
        val activity = AppHost.startMain { action = Intent.ACTION_VIEW; data = Uri.parse("cometin://logging?loggingmode=true") }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // 0 is `PackageManager.PERMISSION_GRANTED`, so this answers the request as if the user
        // allowed it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals(LoggingForegroundService::class.java.name, shadowOf(AppHost.app).nextStartedService.component!!.className)
        assertTrue(CacheManager(activity).getCacheBool("debug"))
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CustomizedExceptionHandler)
    }

    @Test
    fun markThenDumpWritesTheLogAndEndsLogging() {
        CacheManager(AppHost.app).putCacheBool("debug", true)
        // `startCommand(0, 1)` delivers the mark intent through `onStartCommand`, just as starting
        // the service would.
        val service = Robolectric.buildService(LoggingForegroundService::class.java, Intent().setAction("mark")).create().startCommand(0, 1).get()
        assertEquals(AppHost.app.getString(R.string.mark_added), ShadowToast.getTextOfLatestToast())
        // The dump command must come after the mark so the written file contains the mark line
        // checked below.
        service.onStartCommand(Intent().setAction("dump"), 0, 2)
        val dump = logs.listFiles()!!.single { it.name.startsWith("DUMP_") && it.name.endsWith(".DUMP") }
        assertTrue(dump.readText().contains("MARK ===="))
        assertFalse(CacheManager(AppHost.app).getCacheBool("debug"))
        // Dumping also ends logging: the debug flag is cleared and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun crashHandlerWritesTheStackTraceThenHandsItOn() {
        // A device always has a default handler (the one that ends the app) before logging starts.
        val handedOn = ArrayList<Throwable>()
        // Replaces the default handler with one that records what it receives, so the test can see
        // what the logging handler hands on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        val boom = IllegalStateException("boom")
        CustomizedExceptionHandler(AppHost.app).uncaughtException(Thread.currentThread(), boom)
        // Exactly one crash file is expected, named with the CRASH_ prefix.
        val crash = logs.listFiles()!!.single { it.name.startsWith("CRASH_") }
        assertTrue(crash.readText().contains("IllegalStateException: boom"))
        assertEquals(listOf(boom), handedOn)
    }
}
