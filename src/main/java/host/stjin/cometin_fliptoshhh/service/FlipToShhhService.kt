/*
 * Runs as a foreground service that switches Do Not Disturb to alarms-only when the phone lies
 * face down, and back to all interruptions otherwise. A Timer task fires every 4 s and registers
 * the accelerometer and proximity listeners for 500 ms. During that window, onSensorChanged
 * updates two shared fields. A separate handler loop on the main looper reads those fields every 3
 * s in doSensorStuff and changes the interruption filter, vibrating on each switch. A "start"
 * command must come first, because it loads the prefs and creates the sensors and thread that the
 * loops dereference; onDestroy tears all of it down.
 */
package host.stjin.cometin_fliptoshhh.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator

import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_fliptoshhh._BOOT.Services
import host.stjin.cometin_fliptoshhh.notifications.NotificationHelper
import host.stjin.cometin_fliptoshhh.prefs.ModulePrefs

import java.util.Timer
import java.util.TimerTask

class FlipToShhhService : Service(), SensorEventListener {

    var sensorManager: SensorManager? = null
    var accelerometerSensor: Sensor? = null
    var proximitySensor: Sensor? = null
    /**
     * Assigned only by the "start" command, which runs before any listener is registered, because
     * onSensorChanged reads this on every event.
     */
    private lateinit var currentModulePreferences: ModulePrefs

    /**
     * Created in initSensors. Its looper delivers sensor events, so the timer task's `!!` needs
     * initSensors to have found an accelerometer.
     */
    var mHandlerThread: HandlerThread? = null


    private fun setPrefs(context: Context) {
        this.currentModulePreferences = ModulePrefs(context)
    }


    override fun onDestroy() {
        super.onDestroy()
        Log.out(
            applicationContext,
            "FlipToShhhService;onDestroy():",
            "cometin_fliptoshhh",
            "Killing service...",
            false
        )
        unregisterSensor()
        try {
            // Stops the 3 s doSensorStuff loop posted in setTimer.
            handler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "FlipToShhhService;onDestroy()",
                "cometin_fliptoshhh",
                "Error while cancelling timer:\n$e",
                false
            )
        }

        try {
            timer.cancel()
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "FlipToShhhService;onDestroy()",
                "cometin_fliptoshhh",
                "Error while cancelling timer:\n$e",
                false
            )
        }

        try {
            // quitSafely lets sensor events already queued on the thread finish before its looper
            // stops.
            mHandlerThread?.quitSafely()
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "FlipToShhhService;onDestroy()",
                "cometin_fliptoshhh",
                "Error while quitting thread:\n$e",
                false
            )
        }

        releaseWakeLock()
        Services.stopAndDisableModule(applicationContext)
        stopForeground(true)
        stopSelf()
    }

    /**
     * Ends a listening window by removing this listener from every sensor it was registered for.
     * It also drops any pending delayed unregister, so calling it from onDestroy leaves no stray
     * callback behind.
     */
    fun unregisterSensor() {
        try {
            sensorManager?.unregisterListener(this)
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "FlipToShhhService;onDestroy()",
                "cometin_fliptoshhh",
                "Listener SensorEventListener is not registered:\n$e",
                false
            )
        }

        try {
            unRegisterhandler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "FlipToShhhService;onDestroy()",
                "cometin_fliptoshhh",
                "Listener unRegisterhandler is not registered:\n$e",
                false
            )
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * the 500 ms unregister callbacks run there.
     */
    private val unRegisterhandler = Handler()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The module status is checked on every command, and a disabled module stops the service
        // whatever the action. A null intent, as on a START_STICKY restart, matches neither
        // branch.
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_fliptoshhh")) {
            when (intent?.action) {
                "start" -> {
                    setPrefs(applicationContext)
                    val notificationsHelper = NotificationHelper(applicationContext)
                    startForeground(
                        applicationContext.resources.getInteger(R.integer.ID_notification_fliptoshhh_foreground_service),
                        notificationsHelper.flipToShhhForegroundNotification()
                    )

                    initSensors()
                    getWakeLock()
                }
                "stop" -> {
                    stopSelf()
                }
            }
        } else {
            stopSelf()
        }

        return START_STICKY

    }

    /**
     * A partial wake lock keeps the CPU running with the screen off, so the Timer and handler
     * loops keep firing. It is acquired with no timeout and released only in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private fun getWakeLock() {
        Log.out(
            applicationContext,
            "FlipToShhhService;getWakeLock():",
            "cometin_fliptoshhh",
            "Acquiring wakelock...",
            false
        )
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "host.stjin.cometin:cometin_fliptoshhh"
        )
        wakeLock?.acquire()
    }

    private fun releaseWakeLock() {
        Log.out(
            applicationContext,
            "FlipToShhhService;releaseWakeLock():",
            "cometin_fliptoshhh",
            "Releasing wakelock...",
            false
        )
        wakeLock?.release()
    }


    /**
     * Replaced on each timer tick by a Handler on mHandlerThread's looper, so sensor callbacks run
     * off the main thread.
     */
    var Sensorhandler = Handler()

    private fun initSensors() {
        Log.out(
            applicationContext,
            "FlipToShhhService;initSensors():",
            "cometin_fliptoshhh",
            "Registering service if not already.",
            false
        )
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        val sensorList: List<Sensor>? = sensorManager?.getSensorList(Sensor.TYPE_ACCELEROMETER)
        val proximityList: List<Sensor>? = sensorManager?.getSensorList(Sensor.TYPE_PROXIMITY)
        // Only the first accelerometer is used. Proximity is optional and stays null when the
        // device has none.
        if (sensorList!!.isNotEmpty()) {
            accelerometerSensor = sensorList[0]
            proximitySensor = proximityList?.firstOrNull()
            mHandlerThread = HandlerThread("cometin_fliptoshhh")
            mHandlerThread!!.start()
            setTimer()
        } else {
            Log.out(
                applicationContext,
                "initSensors()",
                "cometin_fliptoshhh",
                "Stopping FlipToShhhService because the user does not have TYPE_ACCELEROMETER",
                false
            )
            stopSelf()
        }


    }

    private var timer = Timer()
    private var handler = Handler()

    /**
     * Sets up two schedules that are not aligned. doSensorStuff runs at 3, 6, 9, 12 s…, while the
     * listening windows cover 0–0.5, 4–4.5, 8–8.5 s…. Each check therefore uses whatever the
     * latest window left in the shared fields. At 12 s the check can run just before or just after
     * the new window's first events.
     */
    private fun setTimer() {
        // Start after a couple of seconds, and repeat every 3 sec
        handler.postDelayed(object : Runnable {
            override fun run() {
                doSensorStuff()
                // Reposting the same Runnable keeps the loop alive until
                // handler.removeCallbacksAndMessages clears it in onDestroy.
                handler.postDelayed(this, 3000) // 3s passed, run again
            }
        }, 3000)


        // Every 4s, listen to the sensors for half a second
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Sensorhandler = Handler(mHandlerThread!!.looper)
                sensorManager!!.registerListener(
                    this@FlipToShhhService,
                    accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    Sensorhandler
                )
                sensorManager!!.registerListener(
                    this@FlipToShhhService,
                    proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    Sensorhandler
                )
                // Closes this listening window 500 ms after it opened.
                unRegisterhandler.postDelayed(object : Runnable {
                    override fun run() {
                        unregisterSensor()
                    }
                }, 500)

            }
        }, 0, 4000)
    }

    /**
     * Both fields are written by sensor callbacks and read by doSensorStuff. They keep their last
     * values between windows. proximityDistance starts at 0F, so until a proximity reading arrives
     * only orientation decides.
     */
    private var devicePointingDownWards = false
    private var proximityDistance: Float? = 0F

    /**
     * Compares the current interruption filter before setting it, so the switch and its vibration
     * happen only on a change. For example, with z = -9.6 and distance 0.0 the first check sets
     * ALARMS and buzzes, and later checks in the same pose do nothing. Whenever the phone is not
     * flipped, any other filter, including one the user set, is reset to ALL.
     * setInterruptionFilter needs notification-policy access and throws SecurityException without
     * it.
     */
    private fun doSensorStuff() {
        Log.out(
            applicationContext,
            "doSensorStuff()",
            "cometin_fliptoshhh",
            "devicePointingDownWards=$devicePointingDownWards\nproximityDistance=$proximityDistance",
            false
        )
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (devicePointingDownWards && proximityDistance!! <= 0.3F) {
            if (notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
                vibrateDNDOn()
            }
        } else {
            if (notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                vibrateDNDOff()
            }
        }
    }

    /**
     * Both sensors report to this single listener, so events are told apart by comparing the
     * sensor reference.
     */
    override fun onSensorChanged(p0: SensorEvent?) {
        val sensor: Sensor? = p0?.sensor
        Log.out(
            applicationContext,
            "onSensorChanged()",
            "cometin_fliptoshhh",
            "devicePointingDownWards=$devicePointingDownWards\nproximityDistance=$proximityDistance",
            false
        )
        if (sensor == accelerometerSensor) {
            //  IF The z axis is below -9,1 (pointing downwards)
            val zAxis: Float? = p0?.values?.get(2)
            if (zAxis != null) {
                // The z axis points out of the screen, so lying face down reads about -9.8
                // (gravity). A reading of -9.5 counts as down, while -8.0 on a tilted phone does
                // not.
                if (zAxis <= -9.1) {
                    devicePointingDownWards = true
                } else {
                    devicePointingDownWards = false
                }
            }

        }

        // Outside SMART mode the distance is forced to 0, so orientation alone decides. In SMART
        // mode values[0] is the proximity distance in centimetres.
        if (currentModulePreferences.detectionMethod == ModulePrefs.DetectionMethod.SMART.ordinal) {
            if (sensor == proximitySensor) {
                proximityDistance = p0?.values?.get(0)
            }
        } else {
            proximityDistance = 0F
        }


    }

    override fun onAccuracyChanged(p0: Sensor?, p1: Int) {}

    private fun vibrateDNDOn() {
        // Creates a new ModulePrefs on each call, so a change to the vibrate setting applies
        // without restarting the service.
        if (ModulePrefs(this).vibrate) {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The zero-length segments join the two 100 ms segments into one 200 ms buzz:
                // strong (150) then weak (50). -1 plays it once.
                vibrator.vibrate(
                    VibrationEffect.createWaveform(
                        longArrayOf(0, 100, 0, 100),
                        intArrayOf(0, 150, 0, 50),
                        -1
                    )
                )
            } else {
                // Older API levels: single plain vibration
                vibrator.vibrate(150)
            }


        }
    }

    private fun vibrateDNDOff() {
        if (ModulePrefs(this).vibrate) {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Mirrors vibrateDNDOn with the amplitudes reversed, weak then strong, so the user
                // can tell turning off from turning on.
                vibrator.vibrate(
                    VibrationEffect.createWaveform(
                        longArrayOf(0, 100, 0, 100),
                        intArrayOf(0, 50, 0, 150),
                        -1
                    )
                )
            } else {
                // Older API levels: single plain vibration
                vibrator.vibrate(150)
            }


        }
    }


}
