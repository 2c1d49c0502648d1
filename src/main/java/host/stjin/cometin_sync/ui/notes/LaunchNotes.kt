package host.stjin.cometin_sync.ui.notes

import android.content.Intent
import android.os.Bundle
import host.stjin.cometin.BaseSplitActivity

/**
 * This activity immediately launches the NoteManagerActivity and finishes itself
 */
class LaunchNotes : BaseSplitActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing right after the launch keeps this activity off the back stack, so Back from
        // the note manager never lands here.
        startActivity(Intent(applicationContext, NoteManagerActivity::class.java))
        finish()
    }
}
