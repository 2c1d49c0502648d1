package host.stjin.cometin.ui.migrationtool

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import host.stjin.cometin.AppHost
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.BindException
import java.time.Duration
import java.util.zip.ZipFile

/** Plays the user and the device around the migration tool: taps, the permission prompt, the picker. */
object MigrationToolDriver {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun prepare() {
        // Another test run on this machine may already serve the stand-in hosts on port 443.
        try { AppHost.prepare() } catch (e: BindException) { }
        // The device creates the manifest's providers at the app's start, WorkManager's initializer
        // among them; Robolectric creates them only when first asked, and keeps WorkManager's
        // static instance from test to test. So each test's app gets WorkManager as it starts.
        // FileProvider keeps its paths, resolved against the first test's app folders, in a static
        // cache; a process of its own (each test's app) starts without it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
    }

    /** Runs the main looper with its clock moving, so delayed work (snackbar timeouts) runs too. */
    fun idle(millis: Long = 0) {
        AppHost.idle()
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        AppHost.idle(5)
    }

    /** The app's start, its More tab and the migration tool card; returns the started tool. */
    fun openFromMoreTab(): MigrationToolActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        idle()
        AppHost.shownDialog()?.dismiss() // the installer warning
        main.findViewById<BottomNavigationView>(R.id.nav_host_bottom_nav).selectedItemId = R.id.nav_modules_more
        idle()
        main.findViewById<View>(R.id.frag_more_card_migrationtool).performClick()
        return start(main) as MigrationToolActivity
    }

    /** Brings the activity that [from] started to the resumed state, as the system does. */
    fun start(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("nothing started", intent)
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val started = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return started
    }

    /** Continue on the start screen; the user answers the storage prompt. */
    fun continueWithStorage(tool: MigrationToolActivity, grant: Boolean) {
        tool.findViewById<View>(R.id.migration_tool_continue).performClick()
        val request = shadowOf(tool).lastRequestedPermission
        // Granting the storage permission grants its group: reading and writing.
        if (grant) shadowOf(app)
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        tool.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
    }

    fun openHome(): MigrationToolActivity = openFromMoreTab().also { continueWithStorage(it, true) }

    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        idle()
    }

    /** Taps the shown view whose text is [text] (a button, a snackbar action). */
    fun clickText(root: View, text: String) {
        val view = find(root) { it is TextView && it.isShown && it.text.toString().equals(text, true) }
        assertNotNull("no \"$text\" in ${AppHost.texts(root)}", view)
        view!!.performClick()
        idle()
    }

    /** Taps the list row (a preference, a backup) that shows [text]. */
    fun clickRow(root: View, text: String) {
        var view: View = find(root) { it is TextView && it.isShown && it.text.toString() == text } ?: error("no row \"$text\" in ${AppHost.texts(root)}")
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        idle()
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    fun texts(activity: Activity) = AppHost.texts(activity.window.decorView)

    fun dialog(): AlertDialog = AppHost.shownDialog() as AlertDialog
    fun dialogTexts(d: Dialog = dialog()) = AppHost.texts(d.window!!.decorView)
    fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    fun backupsDir() = File(app.getExternalFilesDir(null), "BACKUPS")
    fun backups(): List<File> = backupsDir().walkTopDown().filter { it.isFile }.toList()
    fun sharedPrefsDir() = File(app.filesDir.parent, "shared_prefs")

    fun entries(zip: File): Map<String, String> = ZipFile(zip).use { z ->
        z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() }
    }

    /** The device's external storage documents provider, which the document picker's answers come from. */
    fun installExternalStorageDocuments() {
        val authority = "com.android.externalstorage.documents"
        val info = ProviderInfo().apply { this.authority = authority; packageName = "com.android.externalstorage"; name = "ExternalStorageProvider" }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(DocumentsContract.PROVIDER_INTERFACE), ResolveInfo().apply { providerInfo = info })
        Robolectric.setupContentProvider(ExternalStorageDocuments::class.java, authority)
    }

    /** The picker's answer for a file on the primary external storage. */
    fun pickedDocument(file: File): Uri {
        val relative = file.relativeTo(Environment.getExternalStorageDirectory()).path
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:$relative")
    }

    class ExternalStorageDocuments : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val path = DocumentsContract.getDocumentId(uri).substringAfter("primary:")
            return ParcelFileDescriptor.open(File(Environment.getExternalStorageDirectory(), path), ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
