/*
 * Runs one configured shortcut each time the assistant is invoked, then ends the session.
 * onHandleAssist loads the module preferences, checks that the module is enabled, and dispatches
 * on the stored action string. Prefixed actions go to the accessibility service, a few quick
 * toggles run locally, and app actions launch a package or a specific activity. Missing
 * configuration produces a notification instead. The preferences field is shared by the dispatcher
 * and the flashlight callback.
 */
package host.stjin.cometin_remapassistant.assistant

import android.app.NotificationManager
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.service.voice.VoiceInteractionSession
import android.widget.Toast

import androidx.core.content.ContextCompat

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_remapassistant.R
import host.stjin.cometin_remapassistant.notifications.NotificationHelper
import host.stjin.cometin_remapassistant.prefs.ModulePrefs
import host.stjin.cometin_remapassistant.service.GlobalAccessibilityService
import host.stjin.cometin_remapassistant.utils.Permissions

class MyAssistantSession(context: Context) : VoiceInteractionSession(context) {
    /**
     * Assigned by setPrefs at the start of every onHandleAssist; reading it earlier throws because
     * it is lateinit.
     */
    private lateinit var currentModulePreferences: ModulePrefs

    override fun onHandleAssist(
        state: Bundle?,
        assistStructure: AssistStructure?,
        assistContent: AssistContent?
    ) {
        super.onHandleAssist(
            state,
            assistStructure,
            assistContent
        )

        setPrefs(context)
        if (ModuleManager.getModuleStatus(context, "cometin_remapassistant")) {

            // Concatenating with "" turns a null action into the text "null", which matches no
            // prefix and falls through to the no-command notification.
            val action = "" + currentModulePreferences.action
            // Branches are tested in order with case-sensitive contains, so the first matching
            // substring wins; "accessibilityAction_x" does not contain "action_" because of its
            // capital A.
            if (action.contains("button_")) {
                // Without accessibility-service status, or with no service instance, the action is
                // dropped silently.
                if (Permissions.amIAccessibilityService(context)) {
                    GlobalAccessibilityService.getInstance()?.doAccessibilityAction(action, context)

                }
            } else if (action.contains("accessibilityAction_")) {
                if (Permissions.amIAccessibilityService(context)) {
                    GlobalAccessibilityService.getInstance()?.doAccessibilityAction(action, context)
                }
            } else if (action.contains("action_")) {
                // An action_ value not listed here does nothing.
                when (action) {
                    "action_flashlight" -> toggleFlashLight(context)
                    "action_toggleringer" -> toggleRinger()
                    "action_togglebluetooth" -> toggleBluetooth()
                    "action_rotationlock" -> toggleRotationLock(context)
                }
            } else if (action.contains("app_")) {
                val packName = currentModulePreferences.packageName
                val activityName = currentModulePreferences.activity

                // An empty activity launches the package's launch intent; a null activity is not
                // equal to "" and takes the explicit-component path.
                if (activityName == "") {
                    val startApp = context!!.packageManager
                        .getLaunchIntentForPackage(packName.toString())
                    if (startApp != null) {
                        ContextCompat.startActivity(context, startApp, null)
                    } else {
                        Toast.makeText(
                            context, R.string.remapassistant_app_not_found, Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // An unknown package and activity pair surfaces as ActivityNotFoundException
                    // and becomes a toast.
                    try {
                        val startIntent = Intent(Intent.ACTION_MAIN)
                        startIntent.component = ComponentName(
                            packName.toString(),
                            activityName.toString()
                        )
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ContextCompat.startActivity(context, startIntent, null)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            context, R.string.remapassistant_activity_not_found, Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                NotificationHelper(context).remapassistantNoCommandNotification()
            }
        } else {
            NotificationHelper(context).remapassistantNotEnabledNotification()
        }
        // Runs on every path, including failures, so each assist request ends the session.
        finish()
    }

    /**
     * Reads the adapter state and requests the opposite; the Boolean from setBluetooth is ignored.
     */
    private fun toggleBluetooth() {
        setBluetooth(!getBluetoothStatus())
    }

    private fun toggleRinger() {
        val notificationManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Changing the ringer into or out of silent needs Do Not Disturb policy access, so without
        // it the user is sent to that settings screen and no mode changes on this press.
        if (!notificationManager.isNotificationPolicyAccessGranted) {
            // Prompt user to grant Do Not Disturb access
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return
        }
        val audioManager = context
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentRinger = audioManager.ringerMode

        // Cycles normal to vibrate to silent and back to normal; any other value only shows a
        // toast.
        when (currentRinger) {
            AudioManager.RINGER_MODE_VIBRATE -> audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
            AudioManager.RINGER_MODE_SILENT -> audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
            AudioManager.RINGER_MODE_NORMAL -> audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
            else -> Toast.makeText(
                context,
                context.resources.getString(R.string.unknown_ringer_mode),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun toggleRotationLock(context: Context) {
        // Without write-settings permission the call does nothing.
        if (Permissions.doIHaveWritePermissions(context)) {
            // 1 means auto-rotate is on; a missing setting reads as 0, so the first toggle turns
            // auto-rotate on.
            val rotation = Settings.System.getInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION, 0
            )
            if (rotation == 1)
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION, 0
                )
            else
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION, 1
                )
        }

    }

    private fun toggleFlashLight(context: Context) {
        // Shared by both callback failure paths and the outer catch.
        fun notAvailable() = Toast.makeText(
            context,
            context.resources.getString(R.string.flashlight_not_available),
            Toast.LENGTH_LONG
        ).show()
        try {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.Devicedoesnotsupportflashlight),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Only the first camera is used; an empty list throws and lands in the outer catch.
            val cameraID = manager.cameraIdList[0]
            // Torch state is read from the camera through a one-time callback, and the stored
            // flag is updated after each switch.
            manager.registerTorchCallback(object : CameraManager.TorchCallback() {
                // The platform reports the current torch state right after registration, so this
                // first call supplies the state to invert.
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    if (cameraId != cameraID) return
                    // Unregistering before setTorchMode stops the resulting state change from
                    // calling back and toggling again.
                    manager.unregisterTorchCallback(this)
                    try {
                        manager.setTorchMode(cameraID, !enabled)
                        // Records the new state; it runs only if setTorchMode did not throw.
                        currentModulePreferences.setFlashLightEnabled(!enabled)
                    } catch (e: Exception) {
                        notAvailable()
                    }
                }

                // Fires when the first camera's torch cannot be controlled; the callback is
                // removed so this is reported once.
                override fun onTorchModeUnavailable(cameraId: String) {
                    if (cameraId != cameraID) return
                    manager.unregisterTorchCallback(this)
                    notAvailable()
                }
            }, null)
        } catch (e: Exception) {
            // Covers a missing flash feature check passing but the camera lookup or registration
            // failing, and also logs the exception.
            notAvailable()
            Log.out(
                context,
                "MyAssistantSession;toggleFlashLight():",
                "cometin_remapassistant",
                e.toString(),
                false
            )
        }
    }

    /**
     * Creates a fresh ModulePrefs for each assist request.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
    }

    /**
     * Returns true without calling the adapter when it is already in the requested state;
     * otherwise returns what enable() or disable() reports.
     */
    private fun setBluetooth(enable: Boolean): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val isEnabled = bluetoothAdapter.isEnabled
        return if (enable && !isEnabled) {
            bluetoothAdapter.enable()
        } else if (!enable && isEnabled) {
            bluetoothAdapter.disable()
        } else {
            true
        }
    }

    private fun getBluetoothStatus(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter.isEnabled
    }
}
