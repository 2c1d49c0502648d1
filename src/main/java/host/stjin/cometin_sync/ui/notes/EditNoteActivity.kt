/*
 * Edits one synced note. The screen is filled from intent extras, and each change to title,
 * content or color is sent to the server through NetworkHelper: as an edit when the note already
 * has an id, or as a new note otherwise. Saving runs on every pause unless shouldSave has been
 * cleared, and picking a color saves at once. The save button only finishes the activity, so the
 * pause path does the saving. A bottom sheet offers color, share and delete actions, and a refresh
 * action reloads the stored notes and then either updates the fields or reports that the note no
 * longer exists.
 */
package host.stjin.cometin_sync.ui.notes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding

import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.settings.IntroductionManager
import host.stjin.cometin.utils.NetworkTools
import host.stjin.cometin_sync.R
import host.stjin.cometin_sync.network.NetworkHelper
import host.stjin.cometin_sync.notes.NotesManager

import org.json.JSONException
import org.json.JSONObject

class EditNoteActivity : BaseSplitActivity() {

    /**
     * Null until the note has a server id. It is set from the intent extra or from the id returned
     * when a new note is created. saveNote uses it to choose between edit and create, and the menu
     * uses it to decide whether to show the first item.
     */
    private var note_id: String? = null
    /**
     * Last known stored title and content, which save compares the fields against. They stay null
     * for a new note, so any typed text counts as a change.
     */
    private var note_title: String? = null
    private var note_content: String? = null
    /**
     * Hex color string such as "#3a4f5c". It is lateinit, so retrieveExtras must assign it before
     * any save or color change reads it.
     */
    private lateinit var note_color: String
    /**
     * Cleared after a successful delete or when the deleted-note dialog is closed, so the onPause
     * that follows finish does not send the note again.
     */
    private var shouldSave: Boolean = true
    /**
     * True while a create request is in flight. It blocks a second newNote call, for example a
     * color tap followed by onPause, before the first call has returned an id.
     */
    private var isCreatingNote: Boolean = false
    /**
     * Kept so the create callback can rebuild the menu once an id exists.
     */
    private lateinit var menu: Menu
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_note)
        checkForDarkModeAndSetFlags()
        setBottomSheet(applicationContext)
        setInsets()
        // retrieveExtras is where note_color first gets a value, so it must run before anything
        // reads note_color or note_id.
        retrieveExtras()
        setSupportActionBar(findViewById<BottomAppBar>(R.id.aen_bottom_app_bar)) //Make the optionsMenu appear when the app_bar is available
        checkFirstTime()
        setSaveButton()


    }

    /**
     * Shows the welcome dialog until its flag is stored. Only the positive button stores the flag,
     * so dismissing the dialog any other way makes it appear again on the next open.
     */
    private fun checkFirstTime() {
        val introductionManager = IntroductionManager(applicationContext)

        if (!introductionManager.getSettingsBool("dialog_first_time_cometin_cloud_note_shown")) {
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle(applicationContext.getString(R.string.welcome_to_your_first_cometin_cloud_note))
            alertDialog.setMessage(applicationContext.getString(R.string.welcome_to_your_first_cometin_cloud_note_desc))
            alertDialog.setCanceledOnTouchOutside(false)

            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE, applicationContext.getString(R.string.lets_go)
            ) { di, i ->
                introductionManager.putSettingsBool(
                    "dialog_first_time_cometin_cloud_note_shown", true
                )
            }

            // Set On Show Listener
            alertDialog.setOnShowListener {
                // Set Dialog Positive Button Text Color
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(
                        applicationContext, host.stjin.cometin.R.color.colorAccent
                    )
                )
            }

            alertDialog.show()
        }


    }


    /**
     * The save button does not call save itself: finish leads to onPause, which saves if
     * shouldSave is set and the fields changed. When offline, the activity stays open and only a
     * snackbar is shown.
     */
    private fun setSaveButton() {
        findViewById<MaterialButton>(R.id.edit_note_save_button).setOnClickListener {
            if (NetworkTools.isNetworkAvailable(
                    applicationContext, this
                )
            ) {
                finish()
            }
            // There is no internet
            else {
                Snackbar.make(
                    findViewById<View>(host.stjin.cometin.cometin_sync.R.id.aen_CL),
                    applicationContext.resources.getString(R.string.no_internet_connection),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        // Cleared before inflating because saveNote calls this method again after creating a note,
        // and inflating into the old menu would add the items a second time.
        menu.clear()
        val inflater = menuInflater
        inflater.inflate(R.menu.ean_nav_menu, menu)
        // if the note has been saved, the note has an id
        if (note_id != null) {
            // Only a note with an id has its first item forced visible; otherwise the item's
            // visibility comes from the menu resource.
            menu.getItem(0).isVisible = true
        }
        return true
    }

    /**
     * Every item, including unknown ones, is reported as handled by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.ean_nav_menu_options -> {
                showBottomSheet()
            }
            R.id.ean_nav_menu_refresh -> {
                refresh(applicationContext, this)
            }
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }

    private fun showBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

    }

    /**
     * Wires up the options bottom sheet. Each color row stores its color, saves at once and
     * collapses the sheet; the delete and share rows run their action and then collapse it too.
     */
    private fun setBottomSheet(context: Context) {
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<RelativeLayout>(R.id.bottom_sheet_cometin_notes))
        val ll = findViewById<LinearLayout>(R.id.bottom_sheet_ll)
        ll.doOnApplyWindowInsets { v: View, insets: WindowInsets, padding: BaseSplitActivity.InitialPadding ->
            // Add the bottom system window inset to the initial bottom padding
            v.updatePadding(
                bottom = padding.bottom + insets.systemWindowInsetBottom
            )
        }
        // With a peek height of 0 the collapsed state shows nothing, so collapsing works as hiding
        // and only showBottomSheet makes the sheet visible.
        bottomSheetBehavior.peekHeight = 0
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        findViewById<LinearLayout>(R.id.ean_nav_menu_options_color_1).setOnClickListener {
            // The resource color is an ARGB int. Masking with 0x00ffffff drops the alpha byte
            // before formatting, so 0xFF3A4F5C becomes 0x3A4F5C and then "#3a4f5c". The other four
            // rows derive their strings the same way.
            setColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context, R.color.slate_grey
                    ) and 0x00ffffff
                )
            )
            hideBottomSheet()
        }
        findViewById<LinearLayout>(R.id.ean_nav_menu_options_color_2).setOnClickListener {
            setColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context, host.stjin.cometin.R.color.colorAccent
                    ) and 0x00ffffff
                )
            )
            hideBottomSheet()
        }
        findViewById<LinearLayout>(R.id.ean_nav_menu_options_color_3).setOnClickListener {
            setColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context, R.color.electric_blue
                    ) and 0x00ffffff
                )
            )
            hideBottomSheet()
        }
        findViewById<LinearLayout>(R.id.ean_nav_menu_options_color_4).setOnClickListener {
            setColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context, R.color.tomato_red
                    ) and 0x00ffffff
                )
            )
            hideBottomSheet()
        }
        findViewById<LinearLayout>(R.id.ean_nav_menu_options_color_5).setOnClickListener {
            setColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context, R.color.delightful_purple
                    ) and 0x00ffffff
                )
            )
            hideBottomSheet()
        }
        findViewById<TextView>(R.id.ean_nav_menu_options_delete_note).setOnClickListener {
            deleteNote()
            hideBottomSheet()
        }
        findViewById<TextView>(R.id.ean_nav_menu_options_share_note).setOnClickListener {
            shareNote()
            hideBottomSheet()
        }

    }

    /**
     * Shares only the content field as plain text; the title is not included.
     */
    private fun shareNote() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT, findViewById<TextInputEditText>(R.id.note_content_TIET).text.toString()
        )
        startActivity(
            Intent.createChooser(
                sharingIntent, applicationContext.resources.getString(R.string.share_via)
            )
        )

    }

    private fun hideBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }


    /**
     * A note without an id has nothing to delete on the server, so the activity just finishes.
     * Otherwise the server delete runs with a callback.
     */
    private fun deleteNote() {
        if (note_id != null) {
            val networkHelper = NetworkHelper(applicationContext)
            networkHelper.deleteNote(note_id!!, object : NetworkHelper.NoteCallback {
                override fun onDeletedNote(b: Boolean) {
                    // The activity closes only when the callback reports success.
                    if (b) {
                        // Cleared before finish so onPause does not edit a note that was just
                        // deleted.
                        shouldSave = false
                        finish()
                    } else {
                        Snackbar.make(
                            findViewById(host.stjin.cometin.cometin_sync.R.id.aen_CL),
                            applicationContext.resources.getString(R.string.something_went_wrong_deleting_this_note),
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }

                // Only the delete result matters for this request, so the other callbacks are left
                // empty.
                override fun onAddedNote(z: Boolean, response: String?) {

                }

                override fun onEditedNote(z: Boolean) {

                }

            })
        }
        else {
            finish()
        }

    }

    /**
     * Shows a dialog that an outside touch cannot dismiss and fetches the notes through
     * NetworkHelper. When the fetch finishes, it reloads this note from the stored copy and then
     * dismisses the dialog.
     */
    private fun refresh(context: Context, activity: Activity) {
        // Check if there is network
        if (NetworkTools.isNetworkAvailable(
                context, activity
            )
        ) {

            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setMessage(applicationContext.getString(R.string.getting_latest_data))
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()

            val networkHelper = NetworkHelper(applicationContext)
            networkHelper.getNotes(object : NetworkHelper.NoteNetworkActionCallback {
                override fun onFinishedGetting() {
                    // getRefreshedNoteInfo reads the notes from NotesManager, not from this
                    // callback, so it relies on what is stored at this point.
                    getRefreshedNoteInfo()
                    alertDialog.dismiss()
                }

            })

        }

        // There is no internet
        else {
            Snackbar.make(
                findViewById(host.stjin.cometin.cometin_sync.R.id.aen_CL),
                applicationContext.resources.getString(R.string.no_internet_connection),
                Snackbar.LENGTH_LONG
            ).show()
        }
    }


    /**
     * Parses the stored notes JSON, whose "aaData" array holds note objects, and looks for the
     * entry with this note_id. It copies that entry's color, title, content and datetime into the
     * fields and views. If no entry matches, a dialog reports the note as deleted, and closing
     * that dialog finishes without saving.
     */
    private fun getRefreshedNoteInfo() {
        try {
            val notesManager = NotesManager(applicationContext)
            val rawNotes: String? = notesManager.getNotes()

            // A null stored value throws on the !!, and a missing "aaData" key throws a
            // JSONException. Both land in the outer catch, which shows a snackbar and skips the
            // deleted-note dialog.
            val aaData = JSONObject(rawNotes!!).getJSONArray("aaData")

            var noteStillExists = false
            /**
             * Look for this note among the stored notes
             */
            for (i in 0 until aaData.length()) {
                val individualNote: JSONObject
                val incomingDataId: String

                // A malformed entry only shows a snackbar, and the loop moves on to the next one.
                try {
                    individualNote = aaData.getJSONObject(i)
                    incomingDataId = individualNote.getString("note_id")

                    // Entries with other ids are skipped.
                    if (incomingDataId == note_id) {
                        try {
                            note_color = individualNote.getString("note_color")
                            note_title = individualNote.getString("note_title")
                            note_content = individualNote.getString("note_content")
                            val datetime = individualNote.getString("datetime")

                            findViewById<MaterialButton>(R.id.edit_note_save_button).setBackgroundColor(
                                Color.parseColor(note_color)
                            )
                            findViewById<TextView>(R.id.module_CTL_subtitle).text =
                                applicationContext.resources.getString(R.string.last_edited_, datetime)
                            findViewById<TextInputEditText>(R.id.module_CTL_title).setText(
                                note_title, TextView.BufferType.EDITABLE
                            )
                            findViewById<TextInputEditText>(R.id.note_content_TIET).setText(
                                note_content, TextView.BufferType.EDITABLE

                            )
                            noteStillExists = true
                            // Stops at the first match, so any later entry with the same id is
                            // ignored.
                            break

                        } catch (e1: JSONException) {
                            e1.printStackTrace()
                            Snackbar.make(
                                findViewById(host.stjin.cometin.cometin_sync.R.id.aen_CL),
                                applicationContext.resources.getString(R.string.something_went_wrong_loading_your_notes),
                                Snackbar.LENGTH_LONG
                            ).show()
                            // The note was found even though a field failed to parse, so the
                            // deleted-note dialog must not appear. There is no break here, so the
                            // loop still goes on over the remaining entries.
                            noteStillExists = true
                        }
                    }
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                    Snackbar.make(
                        findViewById(host.stjin.cometin.cometin_sync.R.id.aen_CL),
                        applicationContext.resources.getString(R.string.something_went_wrong_loading_your_notes),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }

            // The note got deleted in the meantime
            if (!noteStillExists) {
                // For example, if note "42" is open and the refreshed list no longer holds id
                // "42", noteStillExists stays false and this dialog appears.
                val alertDialog = AlertDialog.Builder(this).create()
                alertDialog.setTitle(applicationContext.getString(R.string.note_deleted))
                alertDialog.setMessage(applicationContext.getString(R.string.the_note_you_are_trying_to_edit_has_been_deleted))
                alertDialog.setCanceledOnTouchOutside(false)

                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE, applicationContext.getString(host.stjin.cometin.R.string.close)
                ) { di, i ->
                    shouldSave = false
                    // shouldSave is cleared first, so the missing note is not sent again on pause.
                    finish()

                }

                // Set On Show Listener
                alertDialog.setOnShowListener {
                    // Set Dialog Positive Button Text Color
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(
                            applicationContext, host.stjin.cometin.R.color.colorAccent
                        )
                    )
                }

                alertDialog.show()

            }
        } catch (e: Exception) {
            Snackbar.make(
                findViewById(host.stjin.cometin.cometin_sync.R.id.aen_CL),
                applicationContext.resources.getString(R.string.something_went_wrong_loading_your_notes),
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun setInsets() {
        findViewById<CoordinatorLayout>(R.id.aen_CL).doOnApplyWindowInsets { v: View, insets: WindowInsets, padding: BaseSplitActivity.InitialPadding ->
            // Add the bottom system window inset to the initial bottom padding
            v.updatePadding(
                bottom = padding.bottom + insets.systemWindowInsetBottom
            )

        }
    }


    /**
     * Stores the picked color, tints the save button with it and saves at once, even when title
     * and content are unchanged.
     */
    private fun setColor(color: String) {
        note_color = color

        findViewById<MaterialButton>(R.id.edit_note_save_button).setBackgroundColor(Color.parseColor(note_color))
        /**
         * Instantly save the changes
         */
        save(applicationContext, forceSave = true)
    }

    /**
     * Every pause, including the one caused by finish, triggers save unless shouldSave was
     * cleared.
     */
    override fun onPause() {
        super.onPause()
        // Check if there are any changes. If not, we don't need to save the note

        if (shouldSave) {
            save(applicationContext)
        }
    }

    /**
     * When offline nothing is queued: a toast is shown and the change is not sent. Forced saves
     * always send; other saves send only when some field has text and either field differs from
     * its last known stored value.
     */
    private fun save(context: Context, forceSave: Boolean = false) {
        // Check if there is network
        if (NetworkTools.isNetworkAvailable(context, null)) {
            // forceSave skips both checks, so a color change is sent even for an empty note.
            if (forceSave) {
                saveNote()
            } else {
                // If both fields are empty nothing is sent, so opening a new note and leaving it
                // blank creates nothing.
                if (findViewById<TextInputEditText>(R.id.note_content_TIET).text.toString()
                        .isNotEmpty() || findViewById<TextInputEditText>(R.id.module_CTL_title).text.toString()
                        .isNotEmpty()
                ) {
                    // For example, with a note opened as title "Shop" and content "milk", changing
                    // the content to "milk, eggs" makes it differ and the note is sent, while
                    // leaving both unchanged sends nothing. For a new note the stored values are
                    // null, so any text differs.
                    if (note_content != findViewById<TextInputEditText>(R.id.note_content_TIET).text.toString() || note_title != findViewById<TextInputEditText>(
                            R.id.module_CTL_title
                        ).text.toString()
                    ) {
                        saveNote()
                    }
                }
            }
        } else {
            Toast.makeText(
                applicationContext,
                applicationContext.resources.getString(R.string.no_internet_connection),
                Toast.LENGTH_LONG
            ).show()

        }
    }

    private fun saveNote() {
        val networkHelper = NetworkHelper(applicationContext)
         // With an id the existing note is edited; without one a new note is created.
         if (note_id != null) {
             // The button shows the saving text until the callback restores it, whatever the
             // result flag is.
             findViewById<MaterialButton>(R.id.edit_note_save_button).text = applicationContext.resources.getString(R.string.saving)
             networkHelper.editNote(
                 note_id!!,
                 findViewById<TextInputEditText>(R.id.module_CTL_title).text.toString(),
                 findViewById<TextInputEditText>(R.id.note_content_TIET).text.toString(),
                 note_color,
                 object : NetworkHelper.NoteCallback {
                     override fun onEditedNote(b: Boolean) {
                         findViewById<MaterialButton>(R.id.edit_note_save_button).text = applicationContext.resources.getString(R.string.save)

                     }

                     override fun onAddedNote(z: Boolean, response: String?) {
                     }
                     override fun onDeletedNote(b: Boolean) {
                     }

                 })
        } else {
             // Returns without sending while a create is pending, so a second save cannot create a
             // duplicate note.
             if (isCreatingNote) return
             isCreatingNote = true
             findViewById<MaterialButton>(R.id.edit_note_save_button).text = applicationContext.resources.getString(R.string.saving)


             networkHelper.newNote(
                 findViewById<TextInputEditText>(R.id.module_CTL_title).text.toString(),
                 findViewById<TextInputEditText>(R.id.note_content_TIET).text.toString(),
                 note_color,
                 object : NetworkHelper.NoteCallback {
                     override fun onAddedNote(z: Boolean, response: String?) {
                         findViewById<MaterialButton>(R.id.edit_note_save_button).text = applicationContext.resources.getString(R.string.save)
                         isCreatingNote = false

                         // The response string is taken as the new id, so later saves edit this
                         // note instead of creating another.
                         note_id = response
                         // Rebuilds the kept menu so the first item now appears for the saved
                         // note.
                         onCreateOptionsMenu(menu)
                     }
                     override fun onEditedNote(b: Boolean) {
                     }
                     override fun onDeletedNote(b: Boolean) {
                     }

                 })
        }
    }

    /**
     * Reads the note passed in by the caller. Any absent extra leaves that value unset, so a new
     * note gets the slate_grey color, a hidden subtitle, and a null id, title and content.
     */
    private fun retrieveExtras() {
        val datetime = intent.getStringExtra("datetime")
        val NoteID = intent.getStringExtra("note_id")
        val NoteTitle = intent.getStringExtra("note_title")
        val NoteContent = intent.getStringExtra("note_content")
        val NoteColor = intent.getStringExtra("note_color")

        if (NoteColor != null) {
            note_color = NoteColor
            findViewById<MaterialButton>(R.id.edit_note_save_button).setBackgroundColor(Color.parseColor(NoteColor))
        } else {
            // The default color string is built the same way as in the color rows, dropping the
            // alpha byte before formatting.
            note_color = "#" + Integer.toHexString(
                ContextCompat.getColor(
                    applicationContext, R.color.slate_grey
                ) and 0x00ffffff
            )
        }
        // The subtitle shows the last edit time only when a datetime was passed; otherwise it is
        // removed from the layout with GONE.
        if (datetime != null) findViewById<TextView>(R.id.module_CTL_subtitle).text = applicationContext.resources.getString(R.string.last_edited_, datetime)

        else {
            findViewById<TextView>(R.id.module_CTL_subtitle).visibility = View.GONE
        }

        if (NoteID != null) {
            note_id = NoteID

        }
        if (NoteTitle != null) {
            note_title = NoteTitle

            findViewById<TextInputEditText>(R.id.module_CTL_title).setText(
                NoteTitle, TextView.BufferType.EDITABLE
            )
        }
        if (NoteContent != null) {
            note_content = NoteContent

            findViewById<TextInputEditText>(R.id.note_content_TIET).setText(
                NoteContent, TextView.BufferType.EDITABLE
            )
        }
    }
}
