package host.stjin.cometin_caffeine.service

import android.annotation.SuppressLint
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import host.stjin.cometin._parallel.receiver.BasicDeviceAdminReceiver
import host.stjin.cometin_caffeine.R
import host.stjin.cometin_caffeine._BOOT.Services
import host.stjin.cometin_caffeine.notifications.NotificationHelper
import host.stjin.cometin_caffeine.prefs.ModulePrefs
import host.stjin.cometin_caffeine.util.WAKE_LOCK_TAG
import host.stjin.cometin_caffeine.util.setCaffeineRunning

/**
 * Keeps the screen on with a wake lock for the time of the current mode, in the foreground with
 * the caffeine notification. A plain start begins the first mode; each onModeChange (a tap on the
 * tile) moves to the next mode, and past the last one caffeine stops. "stop" ends it, "extend"
 * adds EXTEND_MS. When the time is up the screen is turned off if the user chose so. Whenever the
 * timer ends, the module is switched off and the service stops: a running service means caffeine
 * is on.
 */
class TimerService : Service() {

    interface TimerListener {
        fun onTick(label: String, percentage: Float)
        fun onFinish()
    }

    inner class TimerServiceProxy : Binder() {
        fun get(): TimerService = this@TimerService
    }

    private val proxy = TimerServiceProxy()
    private val handler = Handler(Looper.getMainLooper())
    private val notificationHelper by lazy { NotificationHelper(this) }
    private var wakeLock: PowerManager.WakeLock? = null
    private var listener: TimerListener? = null

    /** Index in MODES, -1 while no timer runs. */
    private var modeIndex = -1
    private var totalMs = 0L
    private var endsAt = 0L
    private var postedLabel: String? = null

    private val tick = object : Runnable {
        override fun run() {
            if (modeIndex < 0) return
            if (totalMs == UNLIMITED) {
                report(getString(R.string.caffeine_unlimited), 1f)
                return
            }
            val remaining = endsAt - SystemClock.elapsedRealtime()
            if (remaining <= 0) {
                timeUp()
                return
            }
            // Whole minutes, rounded up: 4 min 10 s left reads "5 min"
            report(getString(R.string.caffeine_minutes, ((remaining + 59_999) / 60_000).toInt()), remaining.toFloat() / totalMs)
            handler.postDelayed(this, minOf(remaining, 1000L))
        }
    }

    override fun onBind(intent: Intent?): IBinder = proxy

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "stop" -> onReset()
            "extend" -> extend()
            else -> if (modeIndex < 0) startMode(0) else goForeground()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopTimer()
        super.onDestroy()
    }

    fun setListener(timerListener: TimerListener?) {
        listener = timerListener
        if (modeIndex >= 0) {
            handler.removeCallbacks(tick)
            tick.run()
        }
    }

    /** Next mode; past the last one caffeine stops. While idle, this starts the first mode. */
    fun onModeChange() {
        when {
            // Started again through the system, so that a stopped instance is replaced by a live one
            modeIndex < 0 -> ContextCompat.startForegroundService(this, Intent(this, TimerService::class.java))
            modeIndex == MODES.lastIndex -> onReset()
            else -> startMode(modeIndex + 1)
        }
    }

    /** Stops caffeine now, without turning the screen off. */
    fun onReset() {
        stopTimer()
        Services.stopAndDisableModule(applicationContext, false)
        stopSelf()
    }

    private fun startMode(index: Int) {
        modeIndex = index
        totalMs = MODES[index]
        endsAt = SystemClock.elapsedRealtime() + totalMs
        keepScreenOn()
        setCaffeineRunning(this, true)
        postedLabel = null
        handler.removeCallbacks(tick)
        tick.run()
        goForeground()
    }

    private fun extend() {
        if (modeIndex < 0) {
            stopSelf()
            return
        }
        if (totalMs != UNLIMITED) {
            totalMs += EXTEND_MS
            endsAt += EXTEND_MS
            handler.removeCallbacks(tick)
            tick.run()
        }
    }

    private fun report(label: String, percentage: Float) {
        listener?.onTick(label, percentage)
        // The notification is rebuilt only when its text changes
        if (label != postedLabel) {
            postedLabel = label
            notificationHelper.updateCaffeineForegroundNotification(label)
        }
    }

    private fun goForeground() {
        startForeground(
            resources.getInteger(host.stjin.cometin.R.integer.ID_notification_caffeine_notification_foreground),
            notificationHelper.updateCaffeineForegroundNotification(postedLabel ?: getString(R.string.caffeine_unlimited))
        )
    }

    private fun timeUp() {
        val turnOffScreen = ModulePrefs(this).turnOffScreen
        stopTimer()
        if (turnOffScreen) {
            turnScreenOff()
        }
        Services.stopAndDisableModule(applicationContext, false)
        stopSelf()
    }

    private fun turnScreenOff() {
        val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        try {
            if (devicePolicyManager.isAdminActive(BasicDeviceAdminReceiver.getComponentName(this))) {
                devicePolicyManager.lockNow()
                return
            }
        } catch (e: SecurityException) {
        }
        notificationHelper.lockActionFailedNotification()
    }

    @SuppressLint("WakelockTimeout")
    @Suppress("DEPRECATION")
    private fun keepScreenOn() {
        val lock = wakeLock ?: (getSystemService(Context.POWER_SERVICE) as PowerManager)
            .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG)
            .also { wakeLock = it }
        if (!lock.isHeld) {
            lock.acquire()
        }
    }

    private fun stopTimer() {
        handler.removeCallbacks(tick)
        wakeLock?.let { if (it.isHeld) it.release() }
        val wasRunning = modeIndex >= 0
        modeIndex = -1
        postedLabel = null
        setCaffeineRunning(this, false)
        stopForeground(true)
        notificationHelper.dismissCaffeinePCNotification()
        if (wasRunning) {
            listener?.onFinish()
        }
    }

    companion object {
        const val UNLIMITED = -1L
        const val EXTEND_MS = 5 * 60_000L
        /** 5 minutes, 10 minutes, 30 minutes, 1 hour, no limit */
        val MODES = longArrayOf(5 * 60_000L, 10 * 60_000L, 30 * 60_000L, 60 * 60_000L, UNLIMITED)
    }
}
