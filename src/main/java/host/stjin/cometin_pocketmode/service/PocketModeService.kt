/*
 * Runs a foreground service that, while the screen is off, samples the proximity sensor and asks
 * the accessibility service to show or remove a covering overlay. A "start" command posts the
 * notification, registers a screen-off and unlock receiver, takes a partial wake lock and begins
 * polling. The receiver restarts polling on each screen-off and stops it on unlock. Polling runs
 * on two clocks: a Timer registers the listener on a background HandlerThread every 4 s and drops
 * it 500 ms later, while a main-thread runnable reads the last stored distance every 3 s. The
 * screen flag and the shared overlay flags decide whether a near reading may show the overlay.
 */
package host.stjin.cometin_pocketmode.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.view.WindowManager
import android.widget.TextView

import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_pocketmode._BOOT.Services
import host.stjin.cometin_pocketmode.notifications.NotificationHelper
import host.stjin.cometin_pocketmode.prefs.ModulePrefs

import java.util.Timer
import java.util.TimerTask

class PocketModeService : Service(), SensorEventListener
{

    private var currentModulePreferences: ModulePrefs? = null

    private var windowManager: WindowManager? = null
    private var textview: TextView? = null
    private var screenIsOffOrLocked = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var mReceiver: BroadcastReceiver? = null

    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    private var mHandlerThread: HandlerThread? = null
    // Bound to the looper of the thread that constructs the service, and the deferred unregisters
    // run there; the !! throws if that thread has no looper.
    val unRegisterhandler = Handler(Looper.myLooper()!!)
    // Replaced on every timer tick with a handler on the current HandlerThread's looper, so sensor
    // events are delivered off the main thread.
    private var Sensorhandler = Handler(Looper.getMainLooper())
    // A cancelled Timer cannot take new tasks, so setTimer assigns a fresh one each time polling
    // restarts.
    private var timer = Timer()
    private var handler = Handler(Looper.getMainLooper())
    // Holds the last proximity value seen; starting at 0 puts it under the 0.3 threshold until a
    // real reading arrives.
    private var proximityDistance: Float? = 0F


    override fun onBind(intent: Intent): IBinder?
    {
        return null
    }

    private fun setPrefs(context: Context)
    {
        currentModulePreferences = ModulePrefs(context)
    }


    override fun onDestroy()
    {
        super.onDestroy()
        Log.out(applicationContext, "pocketmodeService;onDestroy():", "cometin_pocketmode", "Killing service...", false)
        // Sensors are stopped first so pending polling ticks are cancelled before the receiver and
        // wake lock are released.
        stopAllSensors()
        // Unregister receiver
        try
        {
            mReceiver?.let { unregisterReceiver(it) }
        }
        catch (e: Exception)
        {
            Log.out(applicationContext, "pocketmodeService;onDestroy()", "cometin_pocketmode", "Error while unregistering receiver:\n$e", false)
        }
        releaseWakeLock()

        // Because this runs in teardown, any stop leaves the module disabled, including stopSelf
        // after a missing sensor.
        Services.stopAndDisableModule(applicationContext)
        stopForeground(true)
        stopSelf()
    }


    // Tears down one polling cycle: the listener, pending unregisters, the 3 s runnable, the
    // HandlerThread and the Timer. Each step is wrapped so that a failure in one does not skip the
    // rest. It also clears screenIsOffOrLocked, so callers that need the flag set it afterwards.
    private fun stopAllSensors()
    {
        Log.out(applicationContext, "pocketmodeService;stopAllSensors():", "cometin_pocketmode", "Stopping sensors", false)
        unregisterSensor()

        if (screenIsOffOrLocked)
        {
            windowManager?.removeViewImmediate(textview)
            screenIsOffOrLocked = false
        }

        // Unregister timer
        try
        {
            // The null token removes every pending callback, which includes the repeating 3 s
            // doSensorStuff runnable.
            handler.removeCallbacksAndMessages(null)
        }
        catch (e: Exception)
        {
            Log.out(applicationContext, "pocketmodeService;onDestroy()", "cometin_pocketmode", "Error while cancelling timer:\n$e", false)
        }

        try
        {
            // quitSafely lets messages that are already due finish before the looper stops;
            // initSensors creates a new thread for the next cycle.
            mHandlerThread?.quitSafely()
        }
        catch (e: Exception)
        {
            Log.out(applicationContext, "pocketmodeService;onDestroy()", "cometin_pocketmode", "Error while quitting thread:\n$e", false)
        }
        try
        {
            timer.cancel()
        }
        catch (e: Exception)
        {
            Log.out(applicationContext, "pocketmodeService;onDestroy()", "cometin_pocketmode", "Error while cancelling timer:\n$e", false)
        }
    }

    // Also drops any pending deferred unregister, so a stop leaves no 500 ms callback behind.
    internal fun unregisterSensor()
    {
        try
        {
            sensorManager?.unregisterListener(this)
        }
        catch (e: Exception)
        {
            Log.out(applicationContext, "pocketmodeService;onDestroy()", "cometin_pocketmode", "Listener SensorEventListener is not registered:\n$e", false)
        }
        try
        {
            unRegisterhandler.removeCallbacksAndMessages(null)
        }
        catch (e: Exception)
        {
            Log.out(applicationContext, "pocketmodeService;onDestroy()", "cometin_pocketmode", "Listener unRegisterhandler is not registered:\n$e", false)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        // When the module is disabled, the service stops itself; teardown in onDestroy() also
        // disables the module.
        val isEnabled = ModuleManager.getModuleStatus(applicationContext, "cometin_pocketmode")
        if (isEnabled)
        {
            // After a sticky restart the system passes a null intent, so neither branch matches
            // and nothing starts until a new "start" arrives.
            when (intent?.action)
            {
                "start" ->
                {
                    setPrefs(applicationContext)
                    val notifications = NotificationHelper(applicationContext)
                    startForeground(applicationContext.resources.getInteger(R.integer.ID_notification_pocketmode_foreground_service), notifications.pocketModeForegroundNotification())
                    startAllSensors()
                }
                "stop" ->
                {
                    stopSelf()
                }
            }
        }
        else
        {
            stopSelf()
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun startAllSensors()
    {
        Log.out(applicationContext, "pocketmodeService;startAllSensors():", "cometin_pocketmode", "Starting sensors", false)
        initWindow()
        initSensors()
        getWakeLock()
    }

    private fun initWindow()
    {
        // Unregistering the old receiver first keeps repeated "start" commands from stacking
        // registrations.
        mReceiver?.let { unregisterReceiver(it) }
        mReceiver = LockScreenStateReceiver()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        // SCREEN_OFF begins a pocket-check cycle and USER_PRESENT, which is sent on unlock, ends
        // it; see LockScreenStateReceiver.
        registerReceiver(mReceiver, filter)
    }


    private fun getWakeLock()
    {
        Log.out(applicationContext, "pocketmodeService;getWakeLock():", "cometin_pocketmode", "Acquiring wakelock...", false)
        val powerManager = this.getSystemService(POWER_SERVICE) as PowerManager?
        wakeLock?.let { if (it.isHeld) it.release() }
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, so the Timer and the
        // handlers keep firing.
        wakeLock = powerManager!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "host.stjin.cometin:cometin_pocketmode")
        wakeLock!!.acquire()
    }

    private fun releaseWakeLock()
    {
        Log.out(applicationContext, "PocketModeService;releaseWakeLock():", "cometin_pocketmode", "Releasing wakelock...", false)
        wakeLock?.release()
    }

    private fun initSensors()
    {
        Log.out(applicationContext, "PocketModeService;initSensors():", "cometin_pocketmode", "Registering service if not already.", false)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // Only the first proximity sensor is used; with none, the service stops itself, and
        // through onDestroy that disables the module.
        val proximitySensors = sensorManager!!.getSensorList(Sensor.TYPE_PROXIMITY)
        if (proximitySensors.size > 0)
        {
            proximitySensor = proximitySensors[0]

            mHandlerThread = HandlerThread("cometin_pocketmode")

            // The thread must be started before setTimer, because the timer task reads its looper.
            mHandlerThread!!.start()
            setTimer()
        }
        else
        {
            Log.out(applicationContext, "initSensors()", "cometin_pocketmode", "Stopping pocketmodeService because the user does not have TYPE_PROXIMITY", false)
            stopSelf()
        }
    }

    // The two clocks work like this: the timer registers at 0, 4000 and 8000 ms and unregisters at
    // 500, 4500 and 8500 ms, while doSensorStuff runs at 3000, 6000 and 9000 ms. Each check
    // therefore uses the value stored during the most recent listening window.
    private fun setTimer()
    {
        val vRunnable: Runnable = object : Runnable
        {
            override fun run()
            {
                doSensorStuff()
                // Re-posting itself makes the runnable repeat every 3 s until stopAllSensors
                // removes it.
                handler.postDelayed(this, 3000)
            }
        }
        handler.postDelayed(vRunnable, 3000)
        timer = Timer()

        // Periodically register the listener briefly, then unregister it again shortly after
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run()
            {
                when {
                    sensorManager != null -> {
                        Sensorhandler = Handler(mHandlerThread!!.looper)
                        // Runs on the Timer's own thread; events go to the HandlerThread, and the
                        // unregister posted 500 ms later keeps the sensor listening only briefly
                        // in each 4 s period.
                        sensorManager!!.registerListener(
                            this@PocketModeService,
                            proximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL,
                            Sensorhandler
                        )
                        // Defer the unregister
                        unRegisterhandler.postDelayed(object : Runnable {
                            override fun run()
                            {
                                unregisterSensor()
                            }
                        }, 500)
                    }
                    else -> {
                        Log.out(applicationContext, "pocketmodeService;setTimer():", "cometin_pocketmode", "sensorManager is null, could not run the timer", false)
                    }
                }
            }

        }, 0, 4000.toLong())
    }


    // The flags live in a nested object rather than on the instance, so they are shared
    // process-wide and outlive a recreated service; inside this class, PocketModeService.x refers
    // to this object.
    object PocketModeService
    {
        var overlayVisible = false
        var unlockedThisSession = false // Set unlockedThisSession to avoid the screen from redisplaying after unlocking within the same session

    }

    private fun doSensorStuff()
    {
        Log.out(applicationContext, "doSensorStuff()", "cometin_pocketmode", "proximityDistance=$proximityDistance", false)
        // For example, a reading of 0.0 (covered) shows the overlay and 5.0 removes it; exactly
        // 0.3 still counts as near.
        if ((proximityDistance!! <= 0.3f))
        {
            enablePocketMode()
        }
        else
        {
            disablePocketMode()
        }

    }

    private fun enablePocketMode()
    {
        // Check if the screen is indeed off, if its not there is no point in starting the black window
        if (screenIsOffOrLocked)
        {
            // overlayVisible stops createOverlay from being called again on every 3 s tick while
            // the phone stays covered.
            if (!PocketModeService.overlayVisible)
            {
                // Each screen-off resets unlockedThisSession to false, so the first near reading
                // of that session may show the overlay.
                if (!PocketModeService.unlockedThisSession)
                {
                    GlobalAccessibilityService.instance?.createOverlay()
                    PocketModeService.overlayVisible = true
                }
            }
        }
    }

    private fun disablePocketMode()
    {
        // Runs on every far reading, not only when the flag says an overlay is shown.
        GlobalAccessibilityService.instance?.removeOverlay()
        PocketModeService.overlayVisible = false
    }

    inner class LockScreenStateReceiver : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            if (intent.action == Intent.ACTION_SCREEN_OFF)
            {
                // Restarting gives each screen-off a fresh HandlerThread and Timer; the flag is
                // set after this call because stopAllSensors clears it.
                stopAllSensors()
                initSensors()
                PocketModeService.unlockedThisSession = false
                screenIsOffOrLocked = true
            }
            else if (intent.action == Intent.ACTION_USER_PRESENT)
            {
                // Only an unlock that follows a screen-off tears down; polling then stays off
                // until the next screen-off.
                if (screenIsOffOrLocked)
                {
                    GlobalAccessibilityService.instance?.removeOverlay()
                    stopAllSensors()
                    screenIsOffOrLocked = false
                }
            }
        }
    }

    override fun onSensorChanged(p0: SensorEvent?)
    {
        val mySensor = p0?.sensor
        Log.out(applicationContext, "onSensorChanged()", "cometin_pocketmode", "proximityDistance=$proximityDistance", false)
        // Ignores events from any other sensor this listener may receive.
        if (mySensor == proximitySensor)
        {
            // values[0] is the proximity sensor's distance reading; it is only stored here and
            // acted on by the next 3 s check.
            proximityDistance = p0?.values?.get(0)
        }
    }

    override fun onAccuracyChanged(p0: Sensor?, p1: Int)
    {
    }
}
