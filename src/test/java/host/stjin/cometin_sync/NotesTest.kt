/*
 * Tests the cloud notes screens against a StandInServer that keeps each linked user's notes, so
 * tests check what the app sent by reading that user's notes by uuid. setUp links a user, switches
 * the sync module on and marks the first-time cloud note dialog as shown, so no intro dialog
 * blocks the screens. Requests finish during AppHost.idle, and tests idle the main looper briefly
 * after that before reading views. When a test needs a note to exist already, it adds the note
 * through NetworkHelper directly, skipping the editor.
 */
package host.stjin.cometin_sync

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import host.stjin.cometin.AppHost
import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.settings.IntroductionManager
import host.stjin.cometin_sync.network.NetworkHelper
import host.stjin.cometin_sync.ui.notes.EditNoteActivity
import host.stjin.cometin_sync.ui.notes.LaunchNotes
import host.stjin.cometin_sync.ui.notes.NoteManagerActivity
import host.stjin.stubs.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 3: the notes, kept in the cloud: listed, added, edited, deleted, and made from shared text. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private val app get() = SyncHost.app
    /**
     * The linked user's id, which StandInServer.notes takes; it is set afresh for each test.
     */
    private lateinit var uuid: String

    @Before
    fun setUp() {
        SyncHost.prepare()
        uuid = SyncHost.link()
        // The sync module must be on, or the screens toast that it is disabled.
        ModuleManager.setModuleStatus(app, "cometin_sync", true)
        IntroductionManager(app).putSettingsBool("dialog_first_time_cometin_cloud_note_shown", true)
    }

    /** A note made through the app's own request, as the editor makes it. */
    private fun addNote(title: String, content: String) {
        // The callbacks are empty; callers wait with AppHost.idle and then read the server
        // instead.
        NetworkHelper(app).newNote(title, content, "#708090", object : NetworkHelper.NoteCallback {
            override fun onEditedNote(success: Boolean) {}
            override fun onDeletedNote(success: Boolean) {}
            override fun onAddedNote(success: Boolean, response: String?) {}
        })
    }

    /** The texts of the snackbars shown over the list. */
    private fun snackbars(view: View): List<String> = when {
        // Walks the view tree and collects the text of every snackbar text view it finds.
        view.id == com.google.android.material.R.id.snackbar_text -> listOf((view as TextView).text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { snackbars(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun openList(): ActivityController<NoteManagerActivity> {
        val controller = Robolectric.buildActivity(NoteManagerActivity::class.java).setup()
        AppHost.idle()
        // The short main-looper idle after the host idle lets the fetched notes bind to the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return controller
    }

    /**
     * Reads only the rows attached to the RecyclerView, in on-screen order.
     */
    private fun cards(list: NoteManagerActivity): List<String> {
        val rv = list.findViewById<RecyclerView>(R.id.notes_recyclerview)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.note_title).text.toString() }
    }

    private fun openEditor(intent: Intent): ActivityController<EditNoteActivity> =
        Robolectric.buildActivity(EditNoteActivity::class.java, intent).setup().also { AppHost.idle() }

    @Test
    fun newNoteFromTheListIsSavedToTheCloudAndListed() {
        // LaunchNotes only forwards to the notes list and finishes.
        val launcher = Robolectric.buildActivity(LaunchNotes::class.java).setup().get()
        assertEquals(NoteManagerActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)

        val list = openList()
        list.get().findViewById<View>(host.stjin.cometin.cometin_sync.R.id.module_fab).performClick()
        // The button's started intent is used to open the editor, so the editor gets what the list
        // actually sent.
        val editor = openEditor(shadowOf(list.get()).nextStartedActivity)
        editor.get().findViewById<TextInputEditText>(R.id.module_CTL_title).setText("Shopping")
        editor.get().findViewById<TextInputEditText>(R.id.note_content_TIET).setText("milk")
        editor.get().findViewById<View>(R.id.edit_note_save_button).performClick()
        assertTrue(editor.get().isFinishing)
        // The list is paused and the editor torn down, and the idle lets the save request finish
        // before the server is read.
        list.pause()
        editor.pause().stop().destroy()
        AppHost.idle()
        assertEquals(listOf("Shopping" to "milk"), StandInServer.notes(uuid).map { it["note_title"] to it["note_content"] })

        // Resuming the list fetches again, and the new note appears as a card.
        list.resume()
        AppHost.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("Shopping"), cards(list.get()))
    }

    @Test
    fun aNoteOpenedFromTheListIsEditedThenDeleted() {
        addNote("Plan", "walk")
        AppHost.idle()
        val list = openList()
        val rv = list.get().findViewById<RecyclerView>(R.id.notes_recyclerview)
        // Clicking the first row opens the editor with the id of the server's note.
        rv.getChildAt(0).performClick()
        val opened = shadowOf(list.get()).nextStartedActivity
        assertEquals(StandInServer.notes(uuid)[0]["note_id"], opened.getStringExtra("note_id"))
        val editor = openEditor(opened)
        assertEquals("walk", editor.get().findViewById<TextInputEditText>(R.id.note_content_TIET).text.toString())
        editor.get().findViewById<TextInputEditText>(R.id.note_content_TIET).setText("run")
        // Pausing the editor saves the changed content with no save click.
        editor.pause()
        AppHost.idle()
        assertEquals("run", StandInServer.notes(uuid)[0]["note_content"])

        // The list refreshes from the cloud while on screen; a long press deletes.
        list.get().findViewById<RecyclerView>(R.id.notes_recyclerview)
        // Eight seconds of main-looper time lets the list's timed refresh fire; the host idle
        // finishes its request and the short idle rebinds the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        AppHost.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val card = list.get().findViewById<RecyclerView>(R.id.notes_recyclerview).getChildAt(0)
        assertEquals("run", card.findViewById<TextView>(R.id.note_content).text.toString())
        card.performLongClick()
        (AppHost.shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals(emptyList<Any>(), StandInServer.notes(uuid))
        assertTrue(app.getString(R.string.note_deleted) in snackbars(list.get().window.decorView))
    }

    @Test
    fun sharedTextOpensANewNote() {
        // Shared plain text sent to the list opens the editor as a new note: the text becomes its
        // content and there is no note_id.
        val share = Intent(app, NoteManagerActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "call the bank")
        val list = Robolectric.buildActivity(NoteManagerActivity::class.java, share).setup().get()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(EditNoteActivity::class.java.name, next.component!!.className)
        assertEquals("call the bank", next.getStringExtra("note_content"))
        assertNull(next.getStringExtra("note_id"))
    }

    @Test
    fun colourIsSavedAtOnceAndANoteDeletedElsewhereIsReportedOnRefresh() {
        addNote("Old", "text")
        AppHost.idle()
        val note = StandInServer.notes(uuid)[0]
        val editor = openEditor(Intent(app, EditNoteActivity::class.java).putExtra("note_id", note["note_id"])
            .putExtra("note_title", "Old").putExtra("note_content", "text").putExtra("note_color", "#708090").putExtra("datetime", "x"))
        // Picking a colour option sends the colour to the server at once, with no save or pause.
        editor.get().findViewById<View>(R.id.ean_nav_menu_options_color_4).performClick()
        AppHost.idle()
        assertEquals("#ff6347", StandInServer.notes(uuid)[0]["note_color"])

        // Deleted on another device, then refreshed here: the editor says so and closes without saving.
        NetworkHelper(app).deleteNote(note["note_id"]!!, object : NetworkHelper.NoteCallback {
            override fun onEditedNote(success: Boolean) {}
            override fun onDeletedNote(success: Boolean) {}
            override fun onAddedNote(success: Boolean, response: String?) {}
        })
        AppHost.idle()
        editor.get().findViewById<TextInputEditText>(R.id.note_content_TIET).setText("changed")
        // The refresh finds the note gone, so a dialog replaces saving; after its button and the
        // pause, the server still holds no note.
        shadowOf(editor.get()).clickMenuItem(R.id.ean_nav_menu_refresh)
        AppHost.idle()
        val dialog = AppHost.shownDialog() as AlertDialog
        assertEquals(app.getString(R.string.the_note_you_are_trying_to_edit_has_been_deleted),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(editor.get().isFinishing)
        editor.pause()
        AppHost.idle()
        assertEquals(emptyList<Any>(), StandInServer.notes(uuid))
    }

    @Test
    fun deletingAnEditedNoteFromTheEditorSendsNoEditAfterwards() {
        addNote("Temp", "a")
        AppHost.idle()
        val id = StandInServer.notes(uuid)[0]["note_id"]
        val editor = openEditor(Intent(app, EditNoteActivity::class.java).putExtra("note_id", id)
            .putExtra("note_title", "Temp").putExtra("note_content", "a").putExtra("note_color", "#708090"))
        editor.get().findViewById<TextInputEditText>(R.id.note_content_TIET).setText("ab")
        // Deleting from the editor finishes it, and the pause afterwards sends no edit for the
        // deleted note, so the cloud error count stays 0.
        editor.get().findViewById<View>(R.id.ean_nav_menu_options_delete_note).performClick()
        AppHost.idle()
        assertTrue(editor.get().isFinishing)
        editor.pause()
        AppHost.idle()
        assertEquals(emptyList<Any>(), StandInServer.notes(uuid))
        assertEquals(0, CacheManager(app).getCacheInt("cometin_cloud_error_count"))
    }

    @Test
    fun aDeleteTheCloudRefusesKeepsTheNoteOpenAndSaysSo() {
        // The server holds no note with this id, so it refuses the delete.
        val editor = openEditor(Intent(app, EditNoteActivity::class.java).putExtra("note_id", "gone")
            .putExtra("note_title", "Temp").putExtra("note_content", "a").putExtra("note_color", "#708090"))
        editor.get().findViewById<View>(R.id.ean_nav_menu_options_delete_note).performClick()
        AppHost.idle()
        assertFalse(editor.get().isFinishing)
        // The editor stays open, and its only snackbar says the delete failed.
        assertEquals(listOf(app.getString(R.string.something_went_wrong_deleting_this_note)), snackbars(editor.get().window.decorView))
    }

    @Test
    fun unlinkedTheListsTimedRefreshToastsToo() {
        // An empty UUID leaves the cloud unlinked.
        CometinCloudPreferenceHelper(app).setUUID("")
        openList()
        // onResume's fetch toasts "not configured", then the module's "disabled"; the timed fetch
        // runs on a worker thread and toasts "not configured" again.
        val notConfigured = app.getString(host.stjin.cometin.R.string.cometin_cloud_not_configured)
        // Polls for up to five seconds of real time, idling the main looper on each pass so a
        // toast posted from the worker thread is shown.
        val end = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast() != notConfigured && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(notConfigured, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theListRefusesANoteBeyondThirty() {
        // Thirty notes is the limit the list enforces.
        repeat(30) { addNote("n$it", "x") }
        // The adds wait their turn in one request queue: on until the server holds all thirty.
        val end = System.currentTimeMillis() + 10_000
        while (StandInServer.notes(uuid).size < 30 && System.currentTimeMillis() < end) AppHost.idle()
        val list = openList()
        list.get().findViewById<View>(host.stjin.cometin.cometin_sync.R.id.module_fab).performClick()
        AppHost.idle()
        // At the limit, the add button starts no editor and shows the maximum-notes snackbar
        // instead.
        assertNull(shadowOf(list.get()).nextStartedActivity)
        assertTrue(app.getString(R.string.maximum_notes) in snackbars(list.get().window.decorView))
    }
}
