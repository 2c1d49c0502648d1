/*
 * Mutable holder for one note's date and time, colour, content, ID and title, all kept as nullable
 * strings and read back through paired getters and setters. Each field stays null until its setter
 * is called. The setters take only non-null strings, so once a field is set this class cannot
 * reset it to null.
 */
package host.stjin.cometin_sync.notes

class AaData {
    private var datetime: String? = null
    private var note_color: String? = null
    private var note_content: String? = null
    private var note_id: String? = null
    private var note_title: String? = null

    fun getDatetime(): String? {
        return datetime
    }

    fun setDatetime(datetime: String) {
        this.datetime = datetime
    }

    fun getNoteID(): String? {
        return note_id
    }

    fun setNoteID(note_id: String) {
        this.note_id = note_id
    }

    fun getNoteContent(): String? {
        return note_content
    }

    fun setNoteContent(note_content: String) {
        this.note_content = note_content
    }

    fun getNoteTitle(): String? {
        return note_title
    }

    fun setNoteTitle(note_title: String) {
        this.note_title = note_title
    }

    fun getNoteColor(): String? {
        return note_color
    }

    fun setNoteColor(note_color: String) {
        this.note_color = note_color
    }
}
