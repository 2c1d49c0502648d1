/*
 * Shows the user's synced notes in a two-column grid and opens EditNoteActivity for a new note,
 * shared text or a tapped note. onCreate builds the views, opens the notes preferences and fills
 * the grid. onResume registers a preference listener, fetches notes once and starts an 8-second
 * refresh loop on the main handler. onPause undoes both of these. Every refresh goes through
 * setRecyclerview, which checks the network and then calls setNoteList. setNoteList parses the
 * notes JSON into AaData items and also sets amountOfNotes, which the add button and the share
 * path read to enforce the limit.
 */
package host.stjin.cometin_sync.ui.notes

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar

import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.utils.NetworkTools
import host.stjin.cometin_sync.R
import host.stjin.cometin_sync.network.NetworkHelper
import host.stjin.cometin_sync.notes.AaData
import host.stjin.cometin_sync.notes.NotesManager

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class NoteManagerActivity : BaseSplitActivity() {
    /**
     * The checks use `>`, so a new note is still allowed when exactly 29 notes exist. For example,
     * 29 > 29 is false and the editor opens, while 30 > 29 shows the maximum-notes snackbar.
     */
    private val MAX_NOTES_AMOUNT = 29

    /**
     * Set only by setNoteList, to the length of the aaData array. It stays 0 until a parse
     * succeeds. If parsing throws before the count is read, the previous value is kept.
     */
    private var amountOfNotes: Int = 0

    private lateinit var notesList: ArrayList<AaData>
    private var notesPrefs: SharedPreferences? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    /**
     * Inside this property initializer, `this` is the activity. A change to any key in the notes
     * preferences triggers a full reload through setRecyclerview.
     */
    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            setRecyclerview(applicationContext, this)
        }

    //Handler to update the notes while the user is in the app
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The order matters. setValues must run before the fab listener is attached, setPrefs must run
     * before onResume dereferences notesPrefs, and setRecyclerview must run before
     * checkForShareIntent so amountOfNotes reflects the stored notes. Without a network
     * connection, setNoteList is skipped and the count stays 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkForDarkModeAndSetFlags()
        setContentView(R.layout.activity_note_manager)
        setValues()
        abstractInitViews()
        setToolbar()
        setPrefs(applicationContext)
        setRecyclerview(applicationContext, this)
        checkForShareIntent()

        module_fab?.setOnClickListener {
            if (amountOfNotes > MAX_NOTES_AMOUNT) {
                Snackbar.make(
                    findViewById(
                        host.stjin.cometin.cometin_sync.R.id.fragment_module_CL
                    ),
                    applicationContext.resources.getString(R.string.maximum_notes),
                    Snackbar.LENGTH_SHORT
                ).show()
            } else {
                val i = Intent(applicationContext, EditNoteActivity::class.java)
                startActivity(i)
            }
        }
    }

    private fun abstractInitViews() {
        setDefaultInsets()
    }

    private fun setValues() {
        module_fab = findViewById(host.stjin.cometin.cometin_sync.R.id.module_fab)
        parentView = findViewById(host.stjin.cometin.cometin_sync.R.id.fragment_module_CL)
    }

    private fun setToolbar() {

        // Add margin to the top of the appbar to offset the status bar
        val appBarLayout = findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout)
        appBarLayout.doOnApplyWindowInsets { view, insets, padding ->
            view.updatePadding(top = padding.top + insets.systemWindowInsetTop)
        }

        findViewById<Toolbar>(R.id.fragment_module_toolbar).apply {
            setNavigationIcon(host.stjin.cometin.R.drawable.ic_arrow_back_24px)
            setNavigationOnClickListener {
                onBackPressed()
            }
        }
    }

    /**
     * Acts only when the action is ACTION_SEND, the type is exactly "text/plain" and EXTRA_TEXT is
     * non-null; anything else is ignored. The text is passed under "note_content" with no note_id,
     * the same key the edit path uses.
     */
    private fun checkForShareIntent() {
        when (intent?.action) {
            Intent.ACTION_SEND -> {
                if (intent.type == "text/plain") {
                    val note_content = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if (note_content != null) {
                        if (amountOfNotes > MAX_NOTES_AMOUNT) {
                            Snackbar.make(
                                findViewById(
                                    host.stjin.cometin.cometin_sync.R.id.fragment_module_CL
                                ),
                                applicationContext.resources.getString(
                                    R.string.maximum_notes
                                ),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        } else {
                            val i = Intent(applicationContext, EditNoteActivity::class.java)
                            i.putExtra("note_content", note_content)
                            startActivity(i)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each run launches the fetch in a coroutine and then reschedules itself 8000 ms later,
     * whether or not the fetch finishes. The loop continues until onPause removes all pending
     * messages.
     */
    private val mainHandlerCallback = object : Runnable {
        override fun run() {
            GlobalScope.launch {
                NetworkHelper(applicationContext).getNotes(object :
                    NetworkHelper.NoteNetworkActionCallback {
                    override fun onFinishedGetting() {
                        setRecyclerview(applicationContext, this@NoteManagerActivity)
                    }
                })
            }
            mainHandler.postDelayed(this, 8000)
        }
    }

    fun getMainHandler(): Handler {
        return mainHandler
    }

    /**
     * post runs the first tick at once. Together with the direct fetch in onResume, this means
     * each resume starts with two fetches.
     */
    private fun setTimer() {
        mainHandler.post(mainHandlerCallback)
    }

    /**
     * The `!!` relies on setPrefs having run in onCreate. Passing null to
     * removeCallbacksAndMessages clears every pending post, including the rescheduled refresh
     * runnable, so no refresh runs while the activity is paused.
     */
    override fun onPause() {
        super.onPause()

        // Unregister prefs
        notesPrefs!!.unregisterOnSharedPreferenceChangeListener(prefListener)

        // Stop refreshing
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The listener registered here is paired with the unregister call in onPause, so
     * preference-driven reloads happen only while the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()

        notesPrefs!!.registerOnSharedPreferenceChangeListener(prefListener)

        NetworkHelper(applicationContext).getNotes(object :
            NetworkHelper.NoteNetworkActionCallback {
            override fun onFinishedGetting() {
                setRecyclerview(applicationContext, this@NoteManagerActivity)
            }
        })

        // Refresh the notes regularly
        setTimer()

    }

    private fun setPrefs(context: Context) {
        notesPrefs = context.getSharedPreferences("NOTES_cometin_sync", Context.MODE_PRIVATE)
    }

    /**
     * recyclerView is assigned only in the network-available branch. With no connection, the grid
     * keeps its previous contents and a snackbar reports the missing network.
     */
    fun setRecyclerview(context: Context, activity: Activity) {
        if (NetworkTools.isNetworkAvailable(context, activity)) {
            recyclerView = findViewById(R.id.notes_recyclerview)
            // The layout manager is set once and kept across refreshes: two columns that scroll vertically.
            if (recyclerView.layoutManager == null) {
                recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            }
            setNoteList()
            registerForContextMenu(recyclerView)
        } else {
            Snackbar.make(
                findViewById(host.stjin.cometin.cometin_sync.R.id.fragment_module_CL),
                applicationContext.resources.getString(R.string.no_internet_connection),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Expects JSON shaped like
     * {"aaData":[{"datetime","note_id","note_title","note_content","note_color"}, ...]}. The list
     * is rebuilt from scratch on every call. Malformed JSON or a missing aaData key falls through
     * to the outer catch, and the adapter already on screen is left as it was.
     */
    fun setNoteList() {
        try {
            notesList = ArrayList()
            val NotesManager = NotesManager(applicationContext)
            val notes = NotesManager.getNotes()
            val mainArray = JSONObject(notes)
            val content = mainArray.getJSONArray("aaData")
            amountOfNotes = content.length()
            for (i in 0 until content.length()) {
                val note = AaData()
                // A bad entry does not stop the loop. The item is still added, with only the
                // fields set before the failing key. For example, a missing note_color yields a
                // note with the other four fields, and a snackbar appears on the aen_CL view.
                try {
                    val jsonObject = content.getJSONObject(i)
                    note.setDatetime(jsonObject.getString("datetime"))
                    note.setNoteID(jsonObject.getString("note_id"))
                    note.setNoteTitle(jsonObject.getString("note_title"))
                    note.setNoteContent(jsonObject.getString("note_content"))
                    note.setNoteColor(jsonObject.getString("note_color"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Snackbar.make(
                        findViewById(host.stjin.cometin.cometin_sync.R.id.aen_CL),
                        applicationContext.resources.getString(R.string.something_went_wrong_loading_your_notes),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                notesList.add(note)
            }

            // specify an adapter
            val clickListener: NotesAdapter.OnItemClickListener =
                object : NotesAdapter.OnItemClickListener {
                    // All five fields are forwarded, so the editor receives the note_id of an
                    // existing note. This is unlike the add button and share paths, which send no
                    // id.
                    override fun onItemClick(item: AaData) {
                        val i = Intent(applicationContext, EditNoteActivity::class.java)
                        i.putExtra("datetime", item.getDatetime())
                        i.putExtra("note_id", item.getNoteID())
                        i.putExtra("note_title", item.getNoteTitle())
                        i.putExtra("note_content", item.getNoteContent())
                        i.putExtra("note_color", item.getNoteColor())
                        startActivity(i)
                    }

                    // A long press asks for confirmation. Only the positive button calls
                    // deleteNote, passing the note id as a string.
                    override fun onItemLongClick(item: AaData) {
                        val dialog =
                            AlertDialog.Builder(this@NoteManagerActivity).create()
                        dialog.setTitle(applicationContext.resources.getString(R.string.delete_note_q))
                        dialog.setMessage(applicationContext.resources.getString(R.string.delete_note_desc))
                        dialog.setButton(
                            DialogInterface.BUTTON_POSITIVE, applicationContext.resources.getString(
                                R.string.delete
                            )
                        ) { _, _ ->
                            NetworkHelper(applicationContext).deleteNote(
                                item.getNoteID().toString(), object :
                                    NetworkHelper.NoteCallback {
                                    // The add and edit outcomes are not expected from a delete,
                                    // but either one still reloads the list.
                                    override fun onAddedNote(
                                        added: Boolean,
                                        response: String?
                                    ) {
                                        setNoteList()
                                    }

                                    // The list is reloaded whatever the result. On success,
                                    // setRecyclerview runs as well, which repeats setNoteList
                                    // after the network check.
                                    override fun onDeletedNote(deleted: Boolean) {
                                        setNoteList()
                                        if (deleted) {
                                            Snackbar.make(
                                                findViewById(
                                                    host.stjin.cometin.cometin_sync.R.id.fragment_module_CL
                                                ), applicationContext.resources.getString(
                                                    R.string.note_deleted
                                                ), Snackbar.LENGTH_SHORT
                                            ).show()
                                            setRecyclerview(applicationContext, this@NoteManagerActivity)
                                        } else {
                                            Snackbar.make(
                                                findViewById(
                                                    host.stjin.cometin.cometin_sync.R.id.fragment_module_CL
                                                ), applicationContext.resources.getString(
                                                    R.string.something_went_wrong_deleting_this_note
                                                ), Snackbar.LENGTH_SHORT
                                            ).show()
                                        }
                                    }

                                    override fun onEditedNote(edited: Boolean) {
                                        setNoteList()
                                    }
                                }
                            )
                        }
                        dialog.setButton(
                            DialogInterface.BUTTON_NEGATIVE, applicationContext.resources.getString(
                                R.string.cancel
                            )
                        ) { dialogInterface, _ -> dialogInterface.dismiss() }
                        // The dialog buttons exist only once the dialog is shown, so their colors
                        // are set in the show listener rather than before show().
                        dialog.setOnShowListener {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                ContextCompat.getColor(applicationContext, host.stjin.cometin.R.color.colorAccent)
                            )
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                ContextCompat.getColor(applicationContext, host.stjin.cometin.R.color.grayish)
                            )
                        }
                        dialog.show()
                    }
                }
            // The layout manager's state is saved before the adapter is replaced and restored
            // afterwards. Without this, every 8-second refresh would jump the grid back to the
            // top.
            val layoutState = recyclerView.layoutManager?.onSaveInstanceState()
            mAdapter = NotesAdapter(notesList, clickListener)
            recyclerView.adapter = mAdapter
            layoutState?.let { recyclerView.layoutManager?.onRestoreInstanceState(it) }
        } catch (e: java.lang.Exception) {
            Snackbar.make(
                findViewById(host.stjin.cometin.cometin_sync.R.id.fragment_module_CL),
                applicationContext.resources.getString(R.string.something_went_wrong_loading_your_notes),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }
}
