/*
 * Runs invisibly when text is shared to the app: it suppresses its transition and moves its task
 * to the back, then checks that the cometin_sync module is running, a network is available and the
 * device is linked to Cometin Cloud. A plain-text ACTION_SEND that passes all three checks shows a
 * sending notification and forwards the shared text through NetworkHelper, tagged 1 for links and
 * 0 for other text, with the activity itself passed along. A failed check or a different action
 * finishes the activity, and the module and network failures also show a toast.
 */
package host.stjin.cometin_sync.sendtopc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.R
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.utils.NetworkTools
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_sync.network.NetworkHelper
import host.stjin.cometin_sync.notifications.NotificationHelper

class SendToPc : BaseSplitActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //This activity does not need a theme or a layout. It directly sends the shared text to the user's computer.
        overridePendingTransition(0, 0);
        // Keeps this activity's task out of view while the send goes on.
        moveTaskToBack(true);
        if (host.stjin.cometin.modules.ModuleManager.getModuleStatus(applicationContext, "cometin_sync")) {
            Log.out(applicationContext, "SendToPc;onCreate()", "cometin_sync", "Sending information to PC", false)
            if (NetworkTools.isNetworkAvailable(applicationContext)) {
                val notificationHelper = NotificationHelper(applicationContext)

                if (isLinkedToCometinCloud(applicationContext)) {
                    when (intent?.action) {
                        Intent.ACTION_SEND -> {
                            // Any other MIME type falls through with no notification, no send and
                            // no finish().
                            if ("text/plain" == this.intent.type) {
                                notificationHelper.cometinSyncSendingToPCNotification()
                                handleSendText(intent)
                            }
                        }
                        else -> {
                            finish()
                        }
                    }
                } else {
                    finish()
                }

            } else {
                Log.out(applicationContext, "SendToPc;onCreate()", "cometin_sync", "No information, halting...", false)
                Toast.makeText(applicationContext, applicationContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                finish()
            }
        } else {
            Toast.makeText(applicationContext, applicationContext.getString(host.stjin.cometin_sync.R.string.cometin_sync_module_not_started), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun isLinkedToCometinCloud(applicationContext: Context): Boolean {
        // Linked means the stored Cometin Cloud UUID differs from the empty string.
        return CometinCloudPreferenceHelper(applicationContext).getUUID() != ""
    }

    //Called when the user sends text using the share menu
    private fun handleSendText(intent: Intent) {
        //send the text or URL to the user's computer.
        val networkHelper = NetworkHelper(applicationContext)
        // A share without EXTRA_TEXT sends nothing.
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
            if (it.startsWith("http://") || it.startsWith("https://")) {
                Log.out(applicationContext, "SendToPc;handleSendText()", "cometin_sync", "Sending URL to PC", false)
                networkHelper.sendShareContent(it, 1, this)} //Send link intent
            else {
                Log.out(applicationContext, "SendToPc;handleSendText()", "cometin_sync", "Sending text to PC", false)
                networkHelper.sendShareContent(it, 0, this)
            } //Send text intent

        }
    }
}
