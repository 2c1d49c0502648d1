/*
 * Runs as a foreground service that watches the accelerometer, counts shakes and runs one
 * user-configured action when a shake pattern completes. onStartCommand posts the foreground
 * notification, then initSensors registers this class as the sensor listener on a dedicated
 * HandlerThread and takes a partial wake lock, and the screen receiver keeps screenOn current.
 * Each reading goes through onSensorChanged, then triggerOnShake, then onShake, which either waits
 * for more shakes or looks up the action in ModulePrefs and dispatches it. mShakeCount,
 * mShakeTimestamp and timer carry state between readings. onDestroy undoes the listener, thread,
 * receiver and wake lock.
 */
package host.stjin.cometin_shakeactions.service

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_shakeactions._BOOT.Services
import host.stjin.cometin_shakeactions.notifications.NotificationHelper
import host.stjin.cometin_shakeactions.prefs.ModulePrefs
import host.stjin.cometin_shakeactions.utils.Permissions
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.math.sqrt

/**
 * Implements SensorEventListener so the service itself receives accelerometer readings;
 * onStartCommand must run before any reading arrives, because it performs the registration.
 */
class ShakeDetectorService : Service(), SensorEventListener {
    private var wakeLock: PowerManager.WakeLock? = null // Service wakelock
    private var sensorManager: SensorManager? = null // shaking sensor manager
    private var accelerometerSensor: Sensor? = null // shaking sensor
    /**
     * Starts at 0, so the first shake after startup always passes the 3000 ms reset check and
     * begins a fresh count.
     */
    private var mShakeTimestamp: Long = 0 // timestamp the device was last shaked
    /**
     * Raised by onSensorChanged and cleared by onShake once an action runs, or by onSensorChanged
     * after 3000 ms without a counted shake.
     */
    private var mShakeCount = 0 // current shake count

    /**
     * Non-null once initSensors has registered the listener; initSensors uses it as its
     * already-started guard.
     */
    private var mHandlerThread: HandlerThread? = null // The thread the sensor listener runs on
    /**
     * Read on every reading that passes the threshold; it must be set in onCreate before
     * onStartCommand can deliver sensor events.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Assumed true until the first screen broadcast arrives; it only matters when the screen-off
     * behaviour preference is disabled.
     */
    private var screenOn: Boolean = true
    private val screenOffReceiver: ScreenOffReceiver = ScreenOffReceiver()
    /**
     * Holds the pending advanced-mode task so that a newer shake can cancel it before it fires.
     */
    private var timer: TimerTask? = null

    /**
     * Counted shakes must be at least this far apart; readings inside the window are dropped
     * without touching the count.
     */
    private val SHAKE_SLOP_TIME_MS =
        120 // Minimum time between two registered shakes.
    private val SHAKE_COUNT_RESET_TIME_MS =
        3000 // Maximum amount of time to complete a shake action.
    /**
     * Registered for both ACTION_SCREEN_OFF and ACTION_SCREEN_ON and flips screenOn accordingly;
     * triggerOnShake reads that flag.
     */
    private inner class ScreenOffReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF){
                screenOn = false
                Log.out(applicationContext, "ShakeDetectorService;ScreenOffReceiver;onReceive()", "cometin_shakeactions", "Screen was turned off", false)
            }
            else if (intent.action == Intent.ACTION_SCREEN_ON){
                screenOn = true
                Log.out(applicationContext, "ShakeDetectorService;ScreenOffReceiver;onReceive()", "cometin_shakeactions", "Screen was turned on", false)
            }
        }
    }

    /**
     * Releases everything the start path acquired; each step tolerates resources that were never
     * created, so it is also called directly from onStartCommand when the module is disabled.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.out(applicationContext, "ShakeDetectorService;onDestroy():", "cometin_shakeactions", "Killing service...", false)
        try {
            sensorManager?.unregisterListener(this)
        } catch (e: Exception) {
            Log.out(applicationContext, "ShakeDetectorService;onDestroy()", "cometin_shakeactions", "Listener SensorEventListener is not registered:\n$e",
                false
            )
        }
        try {
            // quitSafely lets messages already queued on the sensor thread finish before its
            // looper stops.
            mHandlerThread?.quitSafely()
        } catch (e: Exception) {
            Log.out(applicationContext, "ShakeDetectorService;onDestroy()", "cometin_shakeactions", "Error while quitting thread:\n$e",
                false
            )
        }

        unregisterInterruptionListeners()
        releaseWakeLock()
        // Hands off to Services.stopAndDisableModule before the service leaves the foreground and
        // stops itself.
        Services.stopAndDisableModule(
            applicationContext
        )

        stopForeground(true)
        stopSelf()

    }

    /**
     * Registers the same receiver twice, once per filter; the IllegalArgumentException catch makes
     * a failed registration a silent no-op.
     */
    private fun registerInterruptionListeners() {
        try {
            val receiverFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            registerReceiver(screenOffReceiver, receiverFilter)
            val screenOn = IntentFilter(Intent.ACTION_SCREEN_ON)
            registerReceiver(screenOffReceiver, screenOn)
        } catch (_: IllegalArgumentException) {

        }
    }

    /**
     * One unregisterReceiver call removes the receiver for every filter it was registered with;
     * the catch covers a receiver that was never registered.
     */
    private fun unregisterInterruptionListeners() {
        try {
            unregisterReceiver(screenOffReceiver)
        } catch (_: IllegalArgumentException) {
        }
    }


    override fun onCreate() {
        super.onCreate()
        // Preferences must exist before any sensor event, because onSensorChanged reads
        // sensitivity from them.
        setPrefs()
    }


    private fun setPrefs() {
        currentModulePreferences = ModulePrefs(applicationContext)
    }


    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    @SuppressLint("WakelockTimeout")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the module is disabled, the service tears itself down directly. A null intent with
        // the module enabled is handled like a start command.
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_shakeactions")) {
            // A null intent is treated as "start", so a restart after the system kills the sticky
            // service rebuilds the sensors, receiver and notification.
            when (intent?.action ?: "start") {
                "start" -> {
                    val notificationHelper =
                        NotificationHelper(applicationContext)
                    // startForeground comes first so the service is in the foreground before
                    // sensor work begins.
                    startForeground(
                        applicationContext.resources.getInteger(R.integer.ID_notification_statusbartools_speed_meter_foreground_service),
                        notificationHelper.shakeDetectorForeGroundNotification()
                    )

                    // initSensors returns early when the handler thread already exists, so
                    // repeated start commands do not register a second listener or take a second
                    // wake lock.
                    initSensors()
                    registerInterruptionListeners()
                    return START_STICKY
                }

                "stop" -> {
                    stopSelf()
                    return START_STICKY
                }

                else -> {
                    // Unknown actions stop the service and fall through to the final START_STICKY
                    // return.
                    stopSelf()
                }
            }
        } else {
            // Module is disabled, shut the service down
            onDestroy()
        }
        /* Use START_STICKY, which keeps the service alive if killed due
           to memory pressure, but doesn't re-deliver the killing Intent,
           meaning onStartCommand() must reset the state by accepting
           null Intents. */
        return START_STICKY
    }


    /**
     * Acquires a partial wake lock with no timeout, which keeps the CPU running for sensor
     * delivery while the screen is off; only releaseWakeLock gives it up.
     */
    @SuppressLint("WakelockTimeout")
    private fun getWakeLock() {
        Log.out(applicationContext, "ShakeDetectorService;getWakeLock():", "cometin_shakeactions", "Acquiring wakelock...", false)
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val wakeLock =
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "host.stjin.cometin:cometin_shakeactions")
        wakeLock.acquire()
        this.wakeLock = wakeLock
    }

    /**
     * Safe to call when no lock was taken, because of the null-safe release; clearing the field
     * afterwards stops a second call from releasing twice.
     */
    private fun releaseWakeLock() {
        Log.out(applicationContext, "ShakeDetectorService;releaseWakeLock():", "cometin_shakeactions", "Releasing wakelock...", false)
        wakeLock?.release()
        wakeLock = null
    }

    /**
     * Uses the first accelerometer in the list and delivers its events at the fastest rate on a
     * new HandlerThread, so onSensorChanged, and everything it calls, runs off the main thread.
     */
    private fun initSensors() {
        Log.out(applicationContext, "ShakeDetectorService;initSensors():", "cometin_shakeactions", "Registering service if not already.", false)
        if (mHandlerThread != null) return
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        val sensorList = sensorManager!!.getSensorList(Sensor.TYPE_ACCELEROMETER)
        if (sensorList.isNotEmpty()) {
            accelerometerSensor = sensorList[0]
            mHandlerThread =
                HandlerThread("cometin_shakeactions")
            mHandlerThread!!.start()
            val looper = mHandlerThread!!.looper
            val handler = Handler(looper)
            // This handler will be executed on a new thread
            sensorManager!!.registerListener(
                this,
                accelerometerSensor,
                SensorManager.SENSOR_DELAY_FASTEST,
                handler
            )
        } else {
            Log.out(
                applicationContext,
                "initSensors()",
                "cometin_shakeactions",
                "Stopping ShakeDetectorService because the user does not have TYPE_ACCELEROMETER",
                false
            )
            // Without an accelerometer the service asks to stop; the wake lock below is still
            // taken, and onDestroy releases it.
            stopSelf()
        }
        getWakeLock()
    }


    /**
     * Functionality used to detect when the device is being shaken.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent) {
        // Accelerometer values are in m/s² for the x, y and z axes.
        val x = sensorEvent.values[0]
        val y = sensorEvent.values[1]
        val z = sensorEvent.values[2]
        // Dividing by standard gravity (9.80665) turns each axis into units of g, so a device
        // lying still gives a magnitude near 1.
        val gX = x / SensorManager.GRAVITY_EARTH
        val gY = y / SensorManager.GRAVITY_EARTH
        val gZ = z / SensorManager.GRAVITY_EARTH
        val gForce =
            sqrt(gX * gX + gY * gY + gZ * gZ) // gForce will be close to 1 when there is no movement.
        // The threshold is 17 minus the sensitivity preference, so a higher sensitivity lowers the
        // force needed: with sensitivity 14 a reading must exceed 3 g, with sensitivity 10 it must
        // exceed 7 g.
        if (gForce > 17 - currentModulePreferences.sensitivity.toFloat()) {
            val now = System.currentTimeMillis()
            // ignore shake events too close to each other (SHAKE_SLOP_TIME_MS)
            if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                // Example: after a shake counted at t=1000, a reading at t=1050 is dropped because
                // 1000+120 > 1050; a reading at t=1200 is counted.
                return
            }

            // reset the shake count after SHAKE_COUNT_RESET_TIME_MS
            if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                // Example: last counted shake at t=1200 and a new one at t=4300; 1200+3000 < 4300,
                // so the count restarts at 0 and this shake becomes number 1.
                mShakeCount = 0
            }
            mShakeTimestamp = now
            mShakeCount++
            triggerOnShake(mShakeCount, gForce)
        }
    }

    /**
     * Gates actions on the screen state: they run when the screen-off preference allows it or the
     * screen is on; otherwise the shake is only logged. The shake has already been counted either
     * way.
     */
    private fun triggerOnShake(
        mShakeCount: Int,
        gForce: Float,
    ) {
        if (currentModulePreferences.screenOffBehaviourEnabled) { // If the user wants the shake actions be performed even when the screen is off, or not
            onShake(mShakeCount, gForce, false)
        } else if (screenOn){
            onShake(mShakeCount, gForce, false)
        } else {
            Log.out(applicationContext, "ShakeDetectorService;onSensorChanged():", "cometin_shakeactions", "Device was shaken but the screen is turned off and the user does not want actions to be performed.", false)
        }
    }
    /**
     * isRunnable is false when called directly from a shake and true when the advanced-mode timer
     * re-enters. In simple mode the action runs only when the count equals amountOfShakesNeeded
     * exactly. In advanced mode a direct call never runs the action; the delayed call with the
     * final count runs it.
     */
    private fun onShake(mShakeCount: Int, gForce: Float, isRunnable: Boolean) {
        Log.out(
            applicationContext,
            "ShakeDetectorService;onShake():",
            "cometin_shakeactions",
            "Device was shaken with GForce $gForce Current mShakeCount is $mShakeCount",
            false
        )
        if (!isRunnable
            && (currentModulePreferences.advancedModeEnabled || mShakeCount != currentModulePreferences.amountOfShakesNeeded)
        ) {
            // In advanced mode, wait a second for further shakes before performing the action
            if (currentModulePreferences.advancedModeEnabled && mShakeCount > 1) {
                // Cancelling the previous task means only the last shake within one second of
                // silence fires. Example: shakes 2 and 3 arrive 400 ms apart, so the task for 2 is
                // cancelled and the task for 3 runs the action for count 3. A count of 1 schedules
                // nothing.
                timer?.cancel()
                timer = Timer("SettingUp", false).schedule(1000) {
                    // The Timer thread only posts back to the sensor thread, so onShake and its
                    // state changes stay on one thread; if the thread has quit, the looper is null
                    // and nothing runs.
                    mHandlerThread?.looper?.let { Handler(it).post { onShake(mShakeCount, gForce, true) } }
                }
            }
            return
        }

        // A 150 ms vibration confirms that an action is being performed; API 26 and above use
        // VibrationEffect.
        if (currentModulePreferences.vibrateOnActionEnabled) {
            val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(150)
            }
        }

        // resetting mShakeCount
        this.mShakeCount = 0

        // The field was cleared above through this.mShakeCount, because the parameter shadows it;
        // the next shake therefore starts a new count, while the parameter still picks the
        // per-count action in advanced mode.
        var commandString = ""

        if (currentModulePreferences.advancedModeEnabled) {

            commandString += currentModulePreferences.getAction(mShakeCount.toString())

        } else {

            commandString += currentModulePreferences.getAction()

        }

        // The substring checks run in order and the first match wins, so a command matching
        // several prefixes goes to the earliest branch; accessibility commands are silently
        // skipped unless this app is an accessibility service.
        if (commandString.contains("button_")) {

            if (Permissions.amIAccessibilityService(applicationContext)) {

                GlobalAccessibilityService.instance
                    ?.doAccessibilityAction(commandString, applicationContext)

            }

        } else if (commandString.contains("accessibilityAction_")) {

            if (Permissions.amIAccessibilityService(applicationContext)) {

                GlobalAccessibilityService.instance
                    ?.doAccessibilityAction(commandString, applicationContext)

            }

        } else if (commandString.contains("action_")) {

            if (commandString.contains("action_flashlight")) {

                toggleFlashLight(applicationContext)

            } else if (commandString.contains("action_rotationlock")) {

                toggleRotationLock(applicationContext)

            } else if (commandString.contains("action_toggleringer")) {

                toggleRinger()

            } else if (commandString.contains("action_togglebluetooth")) {

                toggleBluetooth()

            } else if (commandString.contains("action_voiceassist")) {

                openVoiceAssist()

            }


        } else if (commandString.contains("app_")) {

            // In advanced mode the package and activity are looked up by shake count, the same key
            // used for the action.
            var packageName: String? = ""
            var activity: String? = ""

            if (currentModulePreferences.advancedModeEnabled) {

                packageName = currentModulePreferences.getPackageName(mShakeCount.toString())
                activity = currentModulePreferences.getActivity(mShakeCount.toString())

            } else {

                packageName = currentModulePreferences.getPackageName()
                activity = currentModulePreferences.getActivity()

            }


            // An empty activity launches the package's default launcher entry;
            // getLaunchIntentForPackage returns null when the package has none, which shows a
            // toast.
            if (activity == "") {

                val launchIntent =
                    applicationContext.packageManager.getLaunchIntentForPackage(
                        packageName.toString()
                    )
                if (launchIntent != null) {
                    ContextCompat.startActivity(
                        applicationContext,
                        launchIntent,
                        null
                    )
                } else {
                    Toast.makeText(
                        applicationContext,
                        host.stjin.cometin_shakeactions.R.string.app_not_found,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                try {
                    // A non-empty activity is started explicitly by component name;
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                    // context.
                    val intent = Intent("android.intent.action.MAIN")
                    intent.component = ComponentName(
                        packageName.toString(),
                        activity.toString()
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ContextCompat.startActivity(applicationContext, intent, null)
                } catch (e: android.content.ActivityNotFoundException) {
                    Toast.makeText(
                        applicationContext,
                        host.stjin.cometin_shakeactions.R.string.activity_not_found,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        } else {
            // Reached when the command matches none of the known prefixes.
            NotificationHelper(applicationContext).noCommandNotification()
        }
    }


    /**
     * Starts the voice-command activity; a device without a handler only produces a log entry.
     */
    private fun openVoiceAssist  (){
        val intent = Intent("android.intent.action.VOICE_COMMAND")
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            Log.out(applicationContext, "ShakeDetectorService;openVoiceAssist():", "cometin_shakeactions", e.toString(), false)
        }
    }
    /**
     * Reads the adapter state and requests the opposite; the success result of setBluetooth is not
     * used.
     */
    private fun toggleBluetooth() {
        val currentBluetoothState = getBluetoothStatus()
        setBluetooth(!currentBluetoothState)
    }
    private fun toggleRinger  (){
        val notificationManager =  applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Check if the notification policy access has been granted for the app.
        if (!notificationManager.isNotificationPolicyAccessGranted) {
            // Without Do Not Disturb policy access, changing the ringer mode can be refused, so
            // the user is sent to the grant screen and this shake changes nothing.
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            applicationContext.startActivity(intent)
            return
        }
        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Cycles normal to vibrate, vibrate to silent, and silent back to normal; any other mode
        // only shows a toast.
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> {
                audioManager.ringerMode =
                    AudioManager.RINGER_MODE_VIBRATE
            }

            AudioManager.RINGER_MODE_SILENT -> {
                audioManager.ringerMode =
                    AudioManager.RINGER_MODE_NORMAL
            }

            AudioManager.RINGER_MODE_VIBRATE -> {
                audioManager.ringerMode =
                    AudioManager.RINGER_MODE_SILENT
            }

            else -> Toast.makeText(
                applicationContext,
                applicationContext.resources.getString(host.stjin.cometin_shakeactions.R.string.unknown_ringer_mode),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    /**
     * Does nothing without write-settings permission.
     */
    private fun toggleRotationLock(context: Context) {
        if (Permissions.doIHaveWritePermissions(context)) {
            // ACCELEROMETER_ROTATION is 1 when auto-rotation is on, so the variable is true when
            // rotation is unlocked; the branch below writes the opposite value.
            val lock = Settings.System.getInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION, 0
            ) == 1
            if (lock) {
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION, 0
                )
            } else {
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION, 1
                )
            }
        }
    }
    /**
     * Toggles the torch of the first camera id; any failure, including an empty camera list, is
     * caught and logged.
     */
    private fun toggleFlashLight(context: Context) {
        try {
            if (!context.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH
                )
            ) {
                Toast.makeText(
                    context,
                    context.resources.getString(host.stjin.cometin_shakeactions.R.string.Devicedoesnotsupportflashlight),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            val cameraManager =
                context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The torch state is not read directly; the callback below learns it from the first
            // notification for this camera.
            val cameraId =
                cameraManager.cameraIdList[0]

            // The torch state is read from the camera through a one-time callback, and the pref
            // is written alongside every setTorchMode call.
            cameraManager.registerTorchCallback(object : CameraManager.TorchCallback() {
                // With a null handler the callback uses the calling thread's looper, here the
                // sensor thread; events for other camera ids are ignored.
                override fun onTorchModeChanged(changedCameraId: String, enabled: Boolean) {
                    if (changedCameraId != cameraId) return
                    // Unregistering before switching means the change made on the next line does
                    // not re-enter the callback and toggle again.
                    cameraManager.unregisterTorchCallback(this)
                    try {
                        cameraManager.setTorchMode(cameraId, !enabled)
                        currentModulePreferences.setFlashLightEnabled(!enabled)
                    } catch (e: Exception) {
                        Log.out(applicationContext, "ShakeDetectorService;toggleFlashLight():", "cometin_shakeactions", e.toString(), false)
                    }
                }
            }, null)

        } catch (e: Exception) {
            Log.out(applicationContext, "ShakeDetectorService;toggleFlashLight():", "cometin_shakeactions", e.toString(), false)
        }
    }


    /**
     * Returns the adapter's result when a change is requested and true when the adapter is already
     * in the wanted state.
     */
    private fun setBluetooth(enable: Boolean): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val isEnabled = bluetoothAdapter.isEnabled
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable()
        } else if (!enable && isEnabled) {
            return bluetoothAdapter.disable()
        }
        // No need to change bluetooth state
        return true
    }

    private fun getBluetoothStatus(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter.isEnabled
    }

    /**
     * Required by SensorEventListener; accuracy changes do not affect shake detection.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Don't do anything
    }
}
