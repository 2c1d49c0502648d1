/*
 * Foreground service that watches the modules SharedPreferences file and calls
 * ComponentManager.setComponentState() whenever anything in it changes. onStartCommand posts the
 * foreground notification and then runs startListener. startListener creates the ComponentManager
 * and registers prefListener. onDestroy unregisters the listener. START_STICKY asks the system to
 * recreate the service if it is killed.
 */
package host.stjin.cometin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import host.stjin.cometin.notifications.NotificationHelper
import host.stjin.cometin.utils.ComponentManager
import host.stjin.cometin.utils.log.Log

class ComponentService : Service() {

    /**
     * Both fields stay null until startListener runs, so the safe calls in onDestroy and
     * prefListener do nothing if the service never started.
     */
    private var modulePrefs: SharedPreferences? = null
    private var componentManager: ComponentManager? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    // Listener should always be removed on the last possible lifecycle hook
    override fun onDestroy() {
        super.onDestroy()
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
        stopForeground(true)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(applicationContext, "ComponentService;onStartCommand()", "host.stjin.cometin", "starting ComponentService...", false)
        val nh = NotificationHelper(applicationContext)
        // This must run soon after the service is started with startForegroundService, which
        // Powermanager does on Android O and later.
        startForeground(applicationContext.resources.getInteger(R.integer.ID_notification_cometin_component_foreground_service), nh.cometinComponentServiceNotification())
        // Every start command runs startListener again, which replaces componentManager with a new
        // instance.
        startListener()
        return START_STICKY
    }

    private fun startListener() {
        val PREF_modules = applicationContext.getString(R.string.PREF_modules)
        componentManager = ComponentManager(applicationContext)
        modulePrefs = applicationContext.getSharedPreferences(PREF_modules, Context.MODE_PRIVATE)
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * The listener is kept in a field because SharedPreferences holds registered listeners only
     * weakly; a listener created inline could be collected and stop firing.
     */
    private val prefListener =
        object : SharedPreferences.OnSharedPreferenceChangeListener {
            // Any key change, whatever the key, triggers a full setComponentState pass.
            override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
                componentManager?.setComponentState()
                Log.out(applicationContext, "prefListener:object", "host.stjin.cometin", "Found changes in modules, calling setComponentState()", false)
            }
        }
}
