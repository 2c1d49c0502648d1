/*
 * Runs as a foreground service that watches for screen on and off and, while the screen is off,
 * reads the proximity sensor and the accelerometer to open AmbientDisplayActivity when a hand wave
 * or a lift is detected. onStartCommand routes by intent action. The start_wtw and start_wol
 * actions post the foreground notification and register one sensor listener, and the stop_wtw and
 * stop_wol actions unregister it. Any other action registers alwaysOnReceiver for screen
 * broadcasts. Each listener, on a hit, passes its own stop action to Services.startAlwaysOnService
 * and then calls triggerAD.
 */
package host.stjin.cometin_ambientdisplay.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.os.PowerManager
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_ambientdisplay._BOOT.Services
import host.stjin.cometin_ambientdisplay.ambientdisplay.AmbientDisplayActivity
import host.stjin.cometin_ambientdisplay.notifications.NotificationHelper
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs

class AlwaysOnForegroundService : Service() {
    /**
     * Each manager and sensor is filled in only by its start method, so the stop branches and
     * onDestroy reach the managers through ?. and do nothing if the matching start never ran.
     */
    private var proximitySensorManager: SensorManager? = null
    private var mProximity: Sensor? = null
    private var liftToWakeSensorManager: SensorManager? = null
    private var mAccelerometer: Sensor? = null

    /**
     * Largest proximity reading seen by this service instance; it only grows and is never reset,
     * so it acts as the nothing-near baseline for wave detection.
     */
    private var maxProximityFound = 0F
    /**
     * Last positive Y acceleration seen without a trigger; a lift must exceed it by more than 2.
     */
    private var wakeOnLiftSensorListenerYValue = 0F
    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private val proximitySensorListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null)
                return

            Log.out(
                applicationContext,
                "AlwaysOnForegroundService;object: proximitySensorListener;onSensorChanged()",
                "cometin_ambientdisplay",
                event.values[0].toString(),
                false
            )

            // Raise the baseline first so the drop test below compares against the highest reading
            // so far.
            if (event.values[0] > maxProximityFound) {
                Log.out(
                    applicationContext,
                    "AlwaysOnForegroundService;object: proximitySensorListener;onSensorChanged()",
                    "cometin_ambientdisplay",
                    "Current value (${event.values[0]}) is higher than the maximum value ($maxProximityFound). Set max value to current value",
                    false
                )
                maxProximityFound = event.values[0]
            }

            // A wave is a drop of more than 2 below the highest reading: with a max of 5, a
            // reading of 0 passes (0 < 3) but 4 does not, and while the max is still 0 only a
            // reading below -2 would pass.
            if (event.values[0] < (maxProximityFound - 2F)) {
                // Wave detected, stop listening and show the ambient display
                Services.startAlwaysOnService(applicationContext, "stop_wtw")
                triggerAD()
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private val wakeOnLiftSensorListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            Log.out(
                applicationContext,
                "AlwaysOnForegroundService;object: wakeOnLiftSensorListener();onSensorChanged",
                "cometin_ambientdisplay",
                event.values[1].toString(),
                false
            )
            // Triggers on a rise of more than 2 in Y over the baseline: with a baseline of 3, a
            // reading of 5.5 triggers and 4 does not.
            if (event.values[1] > wakeOnLiftSensorListenerYValue + 2F) {
                Services.startAlwaysOnService(applicationContext, "stop_wol")
                triggerAD()
            } else {
                // Non-triggering readings replace the baseline only when positive, so zero or
                // negative Y leaves it alone, while a smaller positive value can lower it, for
                // example from 4 to 1.
                if (event.values[1] > 0) {
                    wakeOnLiftSensorListenerYValue = event.values[1]
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private fun triggerAD() {
        Log.out(
            applicationContext,
            "AlwaysOnForegroundService;object: triggerAD()",
            "cometin_ambientdisplay",
            "Triggering AOD",
            false
        )

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Launches only while the screen is non-interactive; if the user has already turned the
        // screen on, the detection is dropped after logging.
        if (!pm.isInteractive) {
            val intent = Intent(
                this@AlwaysOnForegroundService,
                AmbientDisplayActivity::class.java
            )
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, and the
            // clear flags drop any existing task so the display opens fresh.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_CLEAR_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Unlike the screen-off launch in AlwaysOnReceiver, no KeepScreenOn extra is set here.
            intent.putExtra("showNotification", false)
            startActivity(intent)
        } else {
            Log.out(
                applicationContext,
                "AlwaysOnForegroundService;object: triggerAD()",
                "cometin_ambientdisplay",
                "Screen is on, ignoring...",
                false
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.out(
            applicationContext,
            "AlwaysOnReceiver;onDestroy():",
            "cometin_ambientdisplay",
            "Killing service...",
            false
        )
        proximitySensorManager?.unregisterListener(proximitySensorListener)
        liftToWakeSensorManager?.unregisterListener(wakeOnLiftSensorListener)
        // unregisterReceiver throws when the receiver was never registered, for example when
        // onStartCommand tore down before registering, so the catch only logs.
        try {
            unregisterReceiver(alwaysOnReceiver)
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "AlwaysOnForegroundService;onDestroy()",
                "cometin_ambientdisplay",
                "Receiver alwaysOnReceiver is not registered:\n$e",
                false
            )
        }
        // stopSelf matters when onStartCommand calls onDestroy directly rather than the system
        // calling it.
        stopForeground(true)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With the module off, every start tears the service down through onDestroy yet still
        // returns START_STICKY.
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_ambientdisplay")) {
            // A sticky restart delivers a null intent, which skips all work here.
            if (intent != null) {
                Log.out(
                    applicationContext,
                    "AlwaysOnForegroundService;onStartCommand()",
                    "cometin_ambientdisplay",
                    "intent action = ${intent.action}",
                    false
                )

                // The start branches call startForeground before registering a sensor listener,
                // and each branch returns so the receiver setup below is skipped.
                when (intent.action) {
                    "start_wtw" -> {
                        startForeground(
                            applicationContext.resources.getInteger(R.integer.ID_notification_ambient_display_aod_foreground_service),
                            NotificationHelper(applicationContext).ambientDisplayBackgroundService()
                        )
                        startWaveToWakeListener()
                        return START_STICKY
                    }
                    "stop_wtw" -> {
                        // Stop actions only unregister the listener; the service and its
                        // notification stay up, so the screen receiver keeps getting broadcasts.
                        proximitySensorManager?.unregisterListener(proximitySensorListener)
                        return START_STICKY
                    }
                    "start_wol" -> {
                        startForeground(
                            applicationContext.resources.getInteger(R.integer.ID_notification_ambient_display_aod_foreground_service),
                            NotificationHelper(applicationContext).ambientDisplayBackgroundService()
                        )
                        startLiftToWakeListener()
                        return START_STICKY
                    }
                    "stop_wol" -> {
                        liftToWakeSensorManager?.unregisterListener(wakeOnLiftSensorListener)
                        return START_STICKY
                    }
                }

                // Any action not matched above, including a null action, lands here.
                startForeground(
                    applicationContext.resources.getInteger(R.integer.ID_notification_ambient_display_aod_foreground_service),
                    NotificationHelper(applicationContext).ambientDisplayBackgroundService()
                )

                val modulePrefs = ModulePrefs(applicationContext)
                // With all three features off there is nothing to watch, so the service tears
                // itself down right after going foreground.
                if (!modulePrefs.waveToWake && !modulePrefs.AODEnabled && !modulePrefs.wakeOnLift) {
                    this.onDestroy()
                } else {
                    // Unregister in case it already exists
                    try {
                        // Unregistering first keeps a repeated start from registering the same
                        // receiver twice.
                        unregisterReceiver(alwaysOnReceiver)
                    } catch (e: Exception) {
                        Log.out(
                            applicationContext,
                            "AlwaysOnForegroundService;onDestroy()",
                            "cometin_ambientdisplay",
                            "Receiver alwaysOnReceiver is not registered:\n$e",
                            false
                        )
                    }

                    val filterOn = IntentFilter()
                    filterOn.addAction(Intent.ACTION_SCREEN_ON)
                    filterOn.addAction(Intent.ACTION_SCREEN_OFF)
                    registerReceiver(alwaysOnReceiver, filterOn)
                }
            }
        } else {
            this.onDestroy()
        }
        return START_STICKY
    }

    /**
     * Start fetching data from sensors
     */
    private fun startWaveToWakeListener() {
        Log.out(
            applicationContext,
            "AlwaysOnForegroundService;startWaveToWakeListener()",
            "cometin_ambientdisplay",
            "startListener() called",
            false
        )

        proximitySensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensorManager?.apply {
            mProximity = getDefaultSensor(Sensor.TYPE_PROXIMITY)
            // The last argument is the sampling period in microseconds, so proximity readings are
            // requested about once a second.
            proximitySensorManager!!.registerListener(
                proximitySensorListener,
                mProximity,
                1000000
            )
        }
    }

    private fun startLiftToWakeListener() {
        Log.out(
            applicationContext,
            "AlwaysOnForegroundService;startLiftToWakeListener()",
            "cometin_ambientdisplay",
            "startListener() called",
            false
        )

        liftToWakeSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        liftToWakeSensorManager?.apply {
            mAccelerometer = getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

            // 2,500,000 microseconds requests accelerometer readings about every 2.5 seconds; the
            // rate is a hint to the system, not a guarantee.
            liftToWakeSensorManager!!.registerListener(
                wakeOnLiftSensorListener,
                mAccelerometer,
                2500000
            )

        }
    }

    /**
     * One receiver instance serves every register and unregister call, so the unregister in
     * onStartCommand and onDestroy matches the one that was registered.
     */
    private val alwaysOnReceiver: AlwaysOnReceiver =
        AlwaysOnReceiver()

}
