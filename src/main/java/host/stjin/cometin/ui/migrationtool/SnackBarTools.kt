/*
 * Shares a backup file through the system chooser as application/zip, exposing it as a content URI
 * from the "host.stjin.cometin.provider" FileProvider and adding a subject and text from
 * resources. If the file does not exist, nothing is started.
 */
package host.stjin.cometin.ui.migrationtool

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import host.stjin.cometin.R
import java.io.File

object SnackBarTools {
    fun shareBackup(context: Context, file: File) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        // The URI is built before the existence check, and FileProvider throws if the file lies
        // outside the provider's configured paths.
        val photoURI = FileProvider.getUriForFile(context, "host.stjin.cometin.provider", file)
        if (file.exists()) {
            sharingIntent.type = "application/zip"
            sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            sharingIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                context.resources.getString(R.string.share_backup)
            )

            sharingIntent.putExtra(
                Intent.EXTRA_TEXT, context.resources.getString(
                    R.string.share_backup_send_text
                )
            )

            context.startActivity(
                Intent.createChooser(
                    sharingIntent,
                    context.resources.getString(R.string.share_backup)
                )
            )
        }
    }
}
