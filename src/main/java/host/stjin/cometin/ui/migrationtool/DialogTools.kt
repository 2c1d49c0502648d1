package host.stjin.cometin.ui.migrationtool

import android.app.Activity
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager

/**
 * Every dialog colours its buttons in an OnShowListener because AlertDialog.getButton returns null
 * until the dialog has been shown.
 */
object DialogTools {

    /**
     * Shows a dialog to inform the user that there is no valid backup available.
     * [context] the activity whose contetx to use to show this dialog
     * [closeActivityOnDismiss] if the activity should be finished on dismiss of the dialog
     */
    fun noValidBackupDialog(context: Activity, closeActivityOnDismiss: Boolean = false) {
        // Create a new dialog builder and set it so it cant be cancelled by pressing outside of the dialog
        val noValidBackupDialog = AlertDialog.Builder(context).create()
        // Only outside touches are blocked. The back key still cancels, which skips the Close
        // handler, so the activity is not finished.
        noValidBackupDialog.setCanceledOnTouchOutside(false)

        // Set title
        noValidBackupDialog.setTitle(context.getString(R.string.no_valid_backup))

        // Set message
        noValidBackupDialog.setMessage(context.getString(R.string.no_valid_backup_desc))

        // Set button
        noValidBackupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.close)) { _, _ ->
            if (closeActivityOnDismiss) {
                // The activity should be finished
                context.finish()
            }
        }
        noValidBackupDialog.setOnShowListener {
            noValidBackupDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }

        // Show the dialog
        noValidBackupDialog.show()
    }

    /**
     * Shows a dialog to inform the user that the requested backup was restored and to restart the app
     * [context] the activity who's context to use to show this dialog
     */
    fun backupRestoreSucceededDialog(context: Activity) {
        // Create a new dialog, set it so it cannot get closed when touched from the outside and to set it so cannot get cancelled by pressing outside of the dialog
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setCanceledOnTouchOutside(false)
        // Set title
        alertDialog.setTitle(context.getString(R.string.backup_restored))
        // Back is blocked as well, so the restart button is the only way out of this dialog.
        alertDialog.setCancelable(false)

        // Set message
        alertDialog.setMessage(context.getString(R.string.backup_restored_desc))

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.restart_cometin)) { _, _ ->
            // Make sure modules are not running anymore, and if they are not it will stop cometin
            stopCometin(context)
        }
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }

        // Show the dialog
        alertDialog.show()
    }

    /**
     * Stop Cometin by killing the process
     * [context] the activity whose context to use to show this dialog and stop cometin with
     */
    internal fun stopCometin(context: Activity) {
        // Check if there will be modules installed when closing the app
        if (ModuleManager.moduleInstallQueue.size > 0) {
            // More than 0, so there will be modules installed
            // Create dialog to inform the user
            val dialog = AlertDialog.Builder(context).create()
            // Re-entered from both buttons until the install queue is empty. The process is only
            // killed once the queue size is 0.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.setTitle(context.getString(R.string.modules_are_still_installing))
            dialog.setMessage(context.getString(R.string.modules_are_still_installing_desc))

            // on try again: retries stopping
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.try_again)) { _, _ ->
                stopCometin(context)
            }

            // on force stop: clear the entire queue
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.force_stop)) { _, _ ->
                ModuleManager.moduleInstallQueue.clear()
                // With the queue just cleared, this call goes straight to killProcess.
                stopCometin(context)
            }
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(context, R.color.grayish))
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            }
            dialog.show()
        } else {
            // 0 in installqueue, the app can safely stop
            android.os.Process.killProcess(android.os.Process.myPid())

        }
    }

    /**
     * Shows a dialog to inform the user that the restoring the requested backup failed
     * [context] the activity who's context to use to show this dialog
     * [closeActivityOnDismiss] if the activity should be finished on dismiss of the dialog
     */
    fun backupRestoreFailedDialog(context: Activity, closeActivityOnDismiss: Boolean = false) {
        val backupRestoreFailedDialog = AlertDialog.Builder(context).create()
        // As with the no-backup dialog, the back key bypasses the Close handler.
        backupRestoreFailedDialog.setCanceledOnTouchOutside(false)
        // Set the title
        backupRestoreFailedDialog.setTitle(context.getString(R.string.restoring_backup_failed))

        // Set the message
        backupRestoreFailedDialog.setMessage(context.getString(R.string.restoring_backup_failed_desc))

        // Set the button
        backupRestoreFailedDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.close)) { _, _ ->
            if (closeActivityOnDismiss) {
                // The activity should be finished
                context.finish()
            }
        }

        backupRestoreFailedDialog.setOnShowListener {
            backupRestoreFailedDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }

        // Show the dialog
        backupRestoreFailedDialog.show()
    }
}
