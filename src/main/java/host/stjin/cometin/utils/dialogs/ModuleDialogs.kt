/*
 * Shows a dialog telling the user the limit of active modules is reached, with a button that leads
 * to the store screen and a cancel button.
 */
package host.stjin.cometin.utils.dialogs

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R

object ModuleDialogs {
    private const val MODULE_TO_BROWSE_TO = "module_to_browse_to"

    fun reachedMaximumModulesDialog(activity: Activity, context: Context) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(context.getString(R.string.max_active_modules_reached))
        dialog.setMessage(context.getString(R.string.max_active_modules_reached_desc))
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(R.string.title_store)
        ) { _: DialogInterface?, i: Int ->
            //redirect to shop
            if (activity.javaClass.simpleName != "MainActivity") {
                val intent = Intent()
                intent.putExtra(MODULE_TO_BROWSE_TO, R.id.nav_general_store)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            } else {
                (activity as MainActivity).navigateTo(R.id.nav_general_store)
            }
        }
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(R.string.cancel)
        ) { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
        // Button colors are set in the show listener because AlertDialog buttons do not exist
        // until the dialog is shown.
        dialog.setOnShowListener { dialogInterface: DialogInterface? ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        dialog.show()
    }
}
