/*
 * Locks screen rotation according to a numeric code stored in ModulePrefs, running as a foreground
 * service. onCreate loads the prefs, copies the code into screenOrientation and applies it through
 * setOrientation. It then starts a foreground notification that depends on the code.
 * setOrientation either attaches or updates a zero-size overlay view whose layout params request
 * an orientation, or writes the system auto-rotate and user-rotation settings directly. Intents to
 * onStartCommand store a new code and rerun onCreate, while onDestroy detaches the overlay, can
 * switch auto-rotate off and disables the module.
 */
package host.stjin.cometin_betterrotation.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Surface
import android.view.View
import android.view.WindowManager
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_betterrotation._BOOT.Services
import host.stjin.cometin_betterrotation.notifications.NotificationHelper
import host.stjin.cometin_betterrotation.prefs.ModulePrefs

class RotationControlService : Service() {
    /**
     * Set in onCreate and nulled in onDestroy; setOrientation and onDestroy dereference it with
     * !!, so both need onCreate to have run first.
     */
    private var windowManager: WindowManager? = null

    /**
     * While true, isProtective holds for every code, so setOrientation takes the overlay branch.
     */
    private var canGuard = false

    // Preference values: 1 full rotation, 2 portrait, 3 reverse portrait, 4 sensor portrait,
    // 5 landscape, 6 reverse landscape, 7 sensor landscape
    private var screenOrientation: Int = 0

    // Sensor based modes always need the overlay view
    private val isProtective: Boolean
        get() = canGuard || (screenOrientation == 7 ||
                screenOrientation == 4)


    /**
     * lateinit, assigned by setPrefs in onCreate; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentModulePreferences: ModulePrefs

    /**
     * Non-null only while attached to windowManager, so removal and update calls check it first.
     */
    private var view: View? = null
    /**
     * Holds the Surface rotation constant that the settings branch writes to USER_ROTATION.
     */
    private var currentRotation: Int = 0

    private enum class Mode {
        Portrait
    }

    /**
     * Picks the rotation table in setOrientation; any value other than Portrait, null included,
     * uses the second table.
     */
    private var defaultOrientation: Mode? = null

    override fun onCreate() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        canGuard = true

        // setPrefs has to run before getOrientationForPreference, because it initialises the
        // lateinit prefs that getOrientationForPreference reads.
        setPrefs(applicationContext)
        getOrientationForPreference()
        setOrientation()

        // Create the foreground service for either full or force
        val notificationHelper = NotificationHelper(applicationContext)
        // Code 1 gets the full-rotation notification, and codes 2, 3, 5 and 6 share one force ID
        // and notification. Codes 4, 7 and any other value start nothing here.
        when (screenOrientation) {
            1 -> startForeground(
                applicationContext.resources.getInteger(R.integer.ID_better_rotation_full_foreground_service),
                notificationHelper.fullRotationForegroundNotification()
            )

            2 -> startForeground(
                applicationContext.resources.getInteger(R.integer.ID_better_rotation_force_foreground_service),
                notificationHelper.forceRotationForegroundNotification()
            )

            3 -> startForeground(
                applicationContext.resources.getInteger(R.integer.ID_better_rotation_force_foreground_service),
                notificationHelper.forceRotationForegroundNotification()
            )

            5 -> startForeground(
                applicationContext.resources.getInteger(R.integer.ID_better_rotation_force_foreground_service),
                notificationHelper.forceRotationForegroundNotification()
            )

            6 -> startForeground(
                applicationContext.resources.getInteger(R.integer.ID_better_rotation_force_foreground_service),
                notificationHelper.forceRotationForegroundNotification()
            )
        }
    }

    /**
     * setOrientation reads this field and not the prefs, so a changed preference takes effect only
     * after this copy runs.
     */
    private fun getOrientationForPreference() {
        screenOrientation = currentModulePreferences.orientation
    }

    /**
     * Writes only the stored preference; the field and the screen change when restartService
     * reruns onCreate.
     */
    private fun setOrientationForPreference(orientation: Int) {
        currentModulePreferences.orientation = orientation
    }

    /**
     * Acts only while the module is enabled, otherwise it tears down. START_STICKY lets the system
     * recreate the service, and a null intent is then ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Check if this module is disabled
        val moduleStatus =
            ModuleManager.getModuleStatus(
                applicationContext,
                "cometin_betterrotation"
            )
        if (moduleStatus) {
            if (intent != null) {
                val action = intent.action
                if (action != null) {
                    when (action) {
                        "full_orientation" -> {
                            setOrientationForPreference(1)
                            AppCheckServices.originalOrientation = currentModulePreferences.orientation

                            restartService()
                        }

                        "force_orientation" -> {
                            // Freezes the current display rotation as a code; for example,
                            // rotation 1 becomes code 5, landscape.
                            val orientation = getScreenOrientation(applicationContext)
                            setOrientationForPreference(orientation)
                            AppCheckServices.originalOrientation = currentModulePreferences.orientation

                            restartService()
                        }

                        "stop" -> {
                            // Stop the service
                            stopSelf()
                        }

                        "restart" -> restartService()
                    }
                }
            }
        } else {
            // Runs the full teardown, which also stops the service and disables the module.
            onDestroy()
        }

        return START_STICKY
    }

    /**
     * Maps rotation 0, 1, 2 and 3 to codes 2, 5, 3 and 6, and any other value to 1, full rotation.
     */
    private fun getScreenOrientation(context: Context): Int {
        val windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val rotation = display.orientation

        return when (rotation) {
            0 -> 2
            1 -> 5
            2 -> 3
            3 -> 6
            else -> 1
        }
    }

    /**
     * Reruns onCreate on the same instance, so prefs are reloaded and an existing overlay is
     * updated rather than added again.
     */
    private fun restartService() {
        onCreate()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.out(
            applicationContext,
            "RotationControlService;onDestroy():",
            "cometin_betterrotation",
            "Killing service...",
            false
        )

        // The overlay is removed before windowManager is nulled, because removal needs it.
        if (view != null) {
            windowManager!!.removeView(view)
            view = null
        }
        windowManager = null

        // With changeNativeOrientation set, system auto-rotate is switched off on exit.
        if (currentModulePreferences.changeNativeOrientation) {
            Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        }
        Services.stopAndDisableModule(applicationContext)

        // true also removes the foreground notification.
        stopForeground(true)

        stopSelf()
    }

    private fun setOrientation() {
        val contentResolver = contentResolver
        if (isProtective) {
            // Unknown codes return here without touching settings or the overlay.
            val orientation = when (screenOrientation) {
                1 -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                2 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                3 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                4 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                5 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                6 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                7 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> {
                    return
                }
            }

            Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            val layoutParam: WindowManager.LayoutParams = RotationControlViewParam(type, orientation)
            // The first call adds the view and later calls update it, so at most one overlay is
            // attached.
            if (view == null) {
                view = View(this.applicationContext)
                windowManager!!.addView(view, layoutParam)
            } else {
                windowManager!!.updateViewLayout(view, layoutParam)
            }
            // Returning here skips the removal at the end, which keeps the overlay attached.
            return
        } else if (screenOrientation == 1) {
            Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        } else {
            // Example: with Portrait, code 5 gives ROTATION_90; with any other mode it gives
            // ROTATION_0.
            when (defaultOrientation) {
                Mode.Portrait -> when (screenOrientation) {
                    2 -> currentRotation = Surface.ROTATION_0
                    3 -> currentRotation =
                        Surface.ROTATION_180

                    5 -> currentRotation = Surface.ROTATION_90
                    6 -> currentRotation =
                        Surface.ROTATION_270

                    else -> return
                }

                else -> when (screenOrientation) {
                    2 -> currentRotation = Surface.ROTATION_90
                    3 -> currentRotation =
                        Surface.ROTATION_270

                    5 -> currentRotation = Surface.ROTATION_0
                    6 -> currentRotation =
                        Surface.ROTATION_180

                    else -> return
                }
            }
            // Auto-rotate goes off first so the fixed USER_ROTATION value is applied; unmatched
            // codes returned earlier and leave the settings unchanged.
            Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
            Settings.System.putInt(contentResolver, Settings.System.USER_ROTATION, currentRotation)
        }

        // Both non-overlay branches drop any overlay that is still attached.
        if (view != null) {
            windowManager!!.removeView(view)
            view = null
        }
    }

    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
    }
}
