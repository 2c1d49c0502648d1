/*
 * Accessibility service that turns action strings into Android global actions such as back, home,
 * lock or screenshot. When the system connects the service, it stores itself in the companion's
 * instance field so other code can call doAccessibilityAction on it; before that, the field is
 * null. The string is first routed by which prefix it contains and then matched exactly, and
 * unknown strings do nothing. On older API levels, locking falls back to DevicePolicyManager, and
 * some other actions only show a toast. Accessibility events and interrupts are ignored.
 */
package host.stjin.cometin_shakeactions.service

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import host.stjin.cometin_shakeactions.R
import host.stjin.cometin_shakeactions.notifications.NotificationHelper

class GlobalAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
    }

    override fun onInterrupt() {
    }

    companion object {
        /**
         * Set only in onServiceConnected and never cleared here, so it keeps pointing at the last
         * service that connected.
         */
        var instance: GlobalAccessibilityService? = null
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    fun doAccessibilityAction(string: String, context: Context) {
        // The test uses contains, so any string with "button_" anywhere in it enters this branch,
        // but only the exact strings below have an effect.
        if (string.contains("button_")) {
            when (string) {
                "button_back" -> {
                    performGlobalAction(GLOBAL_ACTION_BACK)
                }

                "button_home" -> {
                    performGlobalAction(GLOBAL_ACTION_HOME)
                }

                "button_recents" -> {
                    performGlobalAction(GLOBAL_ACTION_RECENTS)
                }

                "button_power" -> {
                    // GLOBAL_ACTION_LOCK_SCREEN is available from API 28 (P); earlier versions
                    // lock through device admin in lock().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
                    } else {
                        // The caller's context is passed on only so lock() can post a notification
                        // if locking is refused.
                        lock(context)
                    }
                }

                else -> {

                }
            }
        } else if (string.contains("accessibilityAction_")) {

            when (string) {

                "accessibilityAction_notifications" -> {
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS)
                }

                "accessibilityAction_powerdialog" -> {
                    performGlobalAction(GLOBAL_ACTION_POWER_DIALOG)
                }

                "accessibilityAction_takescreenshot" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT)
                    } else {
                        // The toast uses the service's applicationContext rather than the context
                        // passed in.
                        Toast.makeText(applicationContext, R.string.min_p_required, Toast.LENGTH_LONG).show()
                    }
                }

                "accessibilityAction_quicksettings" -> {
                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS)
                }

                "accessibilityAction_takescreenshotDelay" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Handler() with no argument binds to the current thread's Looper, so this
                        // path must run on a thread that has one, such as the main thread; the
                        // screenshot is taken one second later.
                        Handler().postDelayed({
                            performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT)
                        }, 1000)
                    } else {
                        Toast.makeText(applicationContext, R.string.min_p_required, Toast.LENGTH_LONG).show()
                    }
                }

                "accessibilityAction_lastusedapp" -> {
                    switchToLastUsedApp()
                }

                "accessibilityAction_togglesplitscreen" -> {
                    // The split-screen global action exists from API 24 (N).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN)
                    } else {
                        Toast.makeText(applicationContext, R.string.min_n_required, Toast.LENGTH_LONG).show()
                    }

                }
                else -> {

                }
            }
        }
    }

    private fun lock(context: Context) {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Locks only while the screen is interactive, so nothing happens when it is already off.
        if (powerManager.isInteractive) {
            val manager: DevicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
            try {
                manager.lockNow()
            } catch (securityException: SecurityException) {
                val notificationHelper = NotificationHelper(context)
                notificationHelper.shakeActionsNoDeviceAdminNotification()
            }
        }
    }

    // Opening recents twice in quick succession jumps back to the previous app
    private fun switchToLastUsedApp() {
        performGlobalAction(GLOBAL_ACTION_RECENTS)
        // The second recents press comes 150 ms after the first; like the screenshot delay, this
        // needs a Looper on the calling thread.
        Handler().postDelayed({
            performGlobalAction(GLOBAL_ACTION_RECENTS)
        }, 150)
    }


}
