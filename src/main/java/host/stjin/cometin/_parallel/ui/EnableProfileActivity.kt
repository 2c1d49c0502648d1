package host.stjin.cometin._parallel.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import host.stjin.cometin.MainActivity
import host.stjin.cometin._parallel.notifications.NotificationHelper

/**
 * Opened inside the new work profile once it is provisioned (BasicDeviceAdminReceiver and its
 * notification). It ends the setup: the notification is cleared and the app is opened in the
 * profile, where MainActivity hands over to the parallel module.
 */
class EnableProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper(this).cancelParallelSetupWorkProfileNotification()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
