/*
 * Runs as a background service that, on a timer thread, looks up the most recently used app in
 * usage stats every 80 ms. When that app is in the stored locked list and has not been unlocked
 * this screen session, it covers the screen with a full-screen overlay dialog asking for a PIN, a
 * pattern or a fingerprint. The timer task only decides what to do; it posts the show and hide
 * work onto the main thread through an invisible overlay view added in onCreate. Companion fields
 * hold the foreground app, the app a dialog was last raised for, and the apps unlocked since the
 * screen last turned off, which the screen-off receiver clears. A correct credential dismisses the
 * dialog and, unless immediate lock is on, adds the app to the unlocked list.
 */
package host.stjin.cometin_applock.service

import android.app.ActivityManager
import android.app.Dialog
import android.app.Service
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette

import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView
import com.takwolf.android.lock9.Lock9View

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_applock.R
import host.stjin.cometin_applock._BOOT.Services
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.utils.AppIconHelperV26
import host.stjin.cometin_applock.utils.PasswordUtils

import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap

import me.aflak.libraries.callback.FingerprintCallback
import me.aflak.libraries.view.Fingerprint

/**
 * onBind returns no binder, so the service can only be started, never bound.
 */
class AppCheckServices : Service() {

    /**
     * Application context captured in onCreate; isConcernedAppIsInForeground and showDialog
     * dereference it with !!, so neither may run before onCreate.
     */
    private var context: Context? = null


    /**
     * Invisible, unfocusable overlay view; the timer task posts through it so dialog work runs on
     * the main thread, and a tick that finds it null posts nothing.
     */
    internal var imageView: ImageView? = null

    private var windowManager: WindowManager? = null
    private var timer: Timer? = null


    /**
     * The lock dialog currently or last shown; each showDialog replaces it, and it is dismissed by
     * hideUnlockDialog, by a successful unlock or by onDestroy.
     */
    private var dialog: Dialog? = null
    /**
     * True while a lock dialog is up and not yet passed, so fingerprint failures vibrate only
     * then; showDialog sets it, and fingerprint or PIN success clears it.
     */
    private var shouldVibrateOnAuthFailedError = false
    /**
     * Live fingerprint scanner of the current dialog, or null; each path that dismisses the dialog
     * cancels the scanner first and then sets it to null.
     */
    var fingerprint: Fingerprint? = null
    /**
     * View inflated from the stub for the chosen credential type; the PIN and pattern callbacks
     * read their message and input views from it.
     */
    private lateinit var inflated: View
    private lateinit var promptsView: View
    /**
     * Assigned in onCreate before the timer starts, because the first tick reads the locked-app
     * list from it.
     */
    private lateinit var currentModulePreferences: ModulePrefs


    /**
     * Runs on the Timer's thread. Example: the user opens locked app A; the tick sets currentApp
     * to A, previousApp is "" so the dialog is shown and previousApp becomes A; later ticks see A
     * equal to A and do nothing; once an unlocked app is on top, the else branch hides the dialog
     * and resets previousApp, so returning to A prompts again unless A is in unlockedApps.
     */
    private val updateTask = object : TimerTask() {
        override fun run() {
                if (isConcernedAppIsInForeground()) {
                    Log.out(applicationContext, "updateTask:object", "cometin_applock", "Current app: $currentApp", false)
                    // The comparison and the write to previousApp happen inside the posted block,
                    // on the main thread, not on the timer thread.
                    imageView?.post {
                        if (currentApp != previousApp) {
                            Log.out(applicationContext, "updateTask:object", "cometin_applock", "Calling unlockdialog for app: $currentApp", false)
                            showUnlockDialog()
                            previousApp = currentApp
                        }
                    }
                } else {
                    imageView?.post { hideUnlockDialog() }
                }

            }
        }


    /**
     * hideUnlockDialog runs first so an old dialog and its fingerprint scan are gone before a new
     * one is built; it also clears previousApp, which the timer task sets again right after this
     * returns.
     */
    internal fun showUnlockDialog(){
        hideUnlockDialog()

        // An app unlocked earlier in this screen session passes without a dialog; previousApp is
        // still set, so it is not checked again until the user leaves it.
        if (!unlockedApps.contains(currentApp)){
            Log.out(applicationContext, "showUnlockDialog()", "cometin_applock", "app $currentApp is not unlocked", false)
            showDialog()
        } else {
            Log.out(applicationContext, "showUnlockDialog()", "cometin_applock", "app $currentApp is unlocked", false)

        }
    }

    internal fun hideUnlockDialog(){
        Log.out(applicationContext, "hideUnlockDialog()", "cometin_applock", "app $currentApp is unlocked", false)
        // Cleared on every hide so the next tick that finds a locked app in front treats it as
        // newly opened.
        previousApp = ""
        // Exceptions from dismissing are logged, not rethrown, since this runs from a posted timer
        // tick.
        try {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    if (fingerprint != null) {
                        fingerprint?.cancel()
                        fingerprint = null
                    }
                    dialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            Log.out(applicationContext, "hideUnlockDialog()", "cometin_applock", android.util.Log.getStackTraceString(e), false)
        }
    }

    /**
     * Takes as foreground the package with the latest lastTimeUsed among daily usage stats from
     * time 0 to now; when that package is installed and in the locked list it is stored in
     * currentApp and true is returned, while an installed package that is not locked gives false.
     */
    fun isConcernedAppIsInForeground(): Boolean {
        val mActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var mpackageName = mActivityManager.runningAppProcesses[0].processName


        val usage =
            context!!.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val stats = usage.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            0,
            System.currentTimeMillis()
        )

        if (stats != null) {
            // Keyed by lastTimeUsed, so lastKey is the newest; two entries with the same timestamp
            // keep only the one added last. Example: A used at 1000 and B at 1500 gives B.
            val runningTask = TreeMap<Long, UsageStats>()
            for (usageStats in stats) {
                runningTask[usageStats.lastTimeUsed] = usageStats
            }
            if (runningTask.isEmpty()) {
                Log.out(applicationContext, "isConcernedAppIsInForeground:Get()", "cometin_applock", "isEmpty:yes", false)

                mpackageName = ""
            } else {
                // The most recently used app is taken as the foreground app
                mpackageName = runningTask[runningTask.lastKey()]?.packageName

                Log.out(applicationContext, "isConcernedAppIsInForeground:Get()", "cometin_applock",  "isEmpty:no - " + currentApp, false)
            }
        }

        val pm = applicationContext.packageManager


        // Only a locked, installed package updates currentApp; otherwise currentApp keeps its
        // earlier value.
        if (isPackageInstalled(mpackageName, pm)) {
            // A null locked list means nothing is locked, so an installed package then gives
            // false.
            if (currentModulePreferences.getLockedApps() != null) {
                if (currentModulePreferences.getLockedApps()!!.contains(mpackageName)) {
                    currentApp = mpackageName
                    return true
                }
            }
            return false
        }

        return true

    }


    /**
     * Returns false for the "android" system package and for any name the package manager cannot
     * resolve, and true otherwise.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        // Filter out the "android" package

        if (arrayListOf<String>("android").contains(packagename)){
            return false
        }

        return try {

            // Only whether this throws matters; the returned info is not used.
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        currentModulePreferences = ModulePrefs(applicationContext)

        timer = Timer("AppCheckServices")
        // First run after 100 ms, then every 80 ms counted from the end of the previous run;
        // context and preferences are set above because the first run reads them.
        timer!!.schedule(updateTask, 100L, 80L)

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Never shown; it is attached to the window manager only so that its post reaches the main
        // thread.
        imageView = ImageView(this)
        imageView!!.visibility = View.GONE

        // Overlay window type from API 26, TYPE_PHONE below; both need the draw-over-other-apps
        // permission.
        val LAYOUT_TYPE: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            LAYOUT_TYPE = WindowManager.LayoutParams.TYPE_PHONE
        }

        // Not focusable, so this window never takes input focus from the app underneath; a GONE
        // view wrapped to its content takes no space.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            LAYOUT_TYPE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )

        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        // With CENTER_HORIZONTAL or TOP gravity, x is an offset from the centre; a 1080x2400
        // screen gives x 540 and y 1200.
        params.x = applicationContext.resources.displayMetrics.widthPixels/2
        params.y = applicationContext.resources.displayMetrics.heightPixels/2

        // Attached here and removed in onDestroy.
        windowManager!!.addView(imageView, params)


        // Reset unlocked apps and current app when the screen turns off
        setSleepModeListener()
    }


    private lateinit var mReceiver: BroadcastReceiver

    /**
     * Registered on the service and unregistered in onDestroy; mReceiver is lateinit, so onDestroy
     * relies on this having run.
     */
    private fun setSleepModeListener() {
        mReceiver = SleepModeReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(mReceiver, filter)
    }

    /**
     * Static nested class, so it can reach only companion state; SCREEN_ON is delivered too but
     * ignored.
     */
    class SleepModeReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // equals on a nullable action: a null intent or action gives false.
            if (intent?.action.equals(Intent.ACTION_SCREEN_OFF)) {
                currentApp = ""
                // Every session unlock ends when the screen turns off, so each locked app asks
                // again after wake.
                unlockedApps.clear()
            }
        }
    }

    /**
     * Builds a fresh view tree on each call, which initSecurity depends on, because a ViewStub can
     * be inflated only once.
     */
    private fun showDialog() {
        Log.out(applicationContext, "showDialog()", "cometin_applock", "showing dialog", false)

        shouldVibrateOnAuthFailedError = true // This is needed to differentiate between running locking/not running locking


            val li = LayoutInflater.from(context)
            promptsView = li.inflate(R.layout.popup_unlock, null, false)


            // Set app icon
            val appIcon = getAppIcon(currentApp)

            if (appIcon != null) {
                // Tint with dominant color
                val p = Palette.from(appIcon).generate()
                // Tints the lock icon with the app icon's vibrant colour, falling back to the
                // accent colour when the palette has none; without an icon bitmap the view keeps
                // its layout colour.
                val dominantColor = p.getVibrantColor(ContextCompat.getColor(applicationContext, host.stjin.cometin.R.color.colorAccent))
                promptsView.findViewById<ImageView>(R.id.lock_app_icon).setColorFilter(dominantColor, PorterDuff.Mode.SRC_IN)
            }

            // Set app name
            promptsView.findViewById<TextView>(R.id.lock_app_name).text = applicationContext.resources.getString(R.string._is_locked, getAppName(applicationContext, currentApp))


            // Fingerprint is started alongside the PIN or pattern input, so either one can unlock
            // the same dialog.
            if (currentModulePreferences.getIsBiometricsEnrolled()) {
                initFingerprintCheck(promptsView)
            }

            // Password type 0 inflates the PIN pad, 1 the pattern grid; any other value inflates
            // nothing, leaving only the fingerprint if enrolled.
            initSecurity(promptsView)



            // Full-screen black theme hides the locked app; touch outside and cancel cannot close
            // it.
            dialog = Dialog(context!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setCancelable(false)
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A service has no activity window token, so the dialog window needs a system overlay
            // type to be shown at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog!!.window!!.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            } else {
                dialog!!.window!!.setType(WindowManager.LayoutParams.TYPE_PHONE)
            }
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog!!.setContentView(promptsView)
            dialog!!.window!!.setGravity(Gravity.CENTER)
            // Consumes every key; releasing Back opens the home screen instead of closing the
            // dialog, which takes the locked app off the top so a later tick hides the dialog.
            dialog!!.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event!!.action == KeyEvent.ACTION_UP) {
                        val homeIntent = Intent(Intent.ACTION_MAIN)
                        homeIntent.addCategory(Intent.CATEGORY_HOME)
                        // Needed to start an activity from a service context.
                        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(homeIntent)
                    }
                }
                true
            }
            dialog!!.show()
        }


    private fun initFingerprintCheck(promptsView: View) {
        fingerprint = promptsView.findViewById<Fingerprint>(R.id.fingerprint)
        fingerprint?.visibility = View.VISIBLE
        fingerprint?.circleScanningColor(android.R.color.transparent)
        fingerprint?.callback(object : FingerprintCallback {
            override fun onAuthenticationSucceeded() {
                Log.out(applicationContext, "AppCheckService;onAuthenticationSucceeded():", "cometin_applock", "Authenticated with FP", false)
                // The unlock is recorded before the scan is cancelled and the dialog dismissed.
                unlockForSession(currentApp)
                if (fingerprint != null) {
                    fingerprint?.cancel()
                    fingerprint = null
                }
                shouldVibrateOnAuthFailedError = false // Only vibrate when the fingerprint view is active
                dialog?.dismiss()
            }

            override fun onAuthenticationFailed() {
                // Fingerprint didn't match. Vibrate
                if (shouldVibrateOnAuthFailedError) {
                    // Vibrates for 150 ms only while shouldVibrateOnAuthFailedError is true: a
                    // one-shot at default amplitude from API 26, the older call below.
                    val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        v.vibrate(150)
                    }
                }
            }

            override fun onAuthenticationError(errorCode: Int, error: String?) {
                // Authentication error. Vibrate
                if (shouldVibrateOnAuthFailedError) {
                    // Errors get the same 150 ms vibration under the same flag.
                    val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        v.vibrate(150)
                    }
                }
            }
        })
        fingerprint?.authenticate()
    }


    private fun initSecurity(promptsView: View) {
        //Initialize on ViewStub for SecurityActivity
        val stub = promptsView.findViewById<ViewStub>(R.id.popup_layout_stub)

        when {
            currentModulePreferences.getPasswordType() == 0 -> { // pin is 0
                /**
                 * Inflate SecurityActivity for PIN
                 */
                stub.layoutResource = R.layout.fragment_pin_password
                inflated = stub.inflate()
                inflated.findViewById<TextView>(R.id.lock_attempts_passcode).text = applicationContext.resources.getString(R.string.enter_passcode)
                inflated.findViewById<PinLockView>(R.id.pin_lock_view).attachIndicatorDots(inflated.findViewById(R.id.indicator_dots))
                inflated.findViewById<PinLockView>(R.id.pin_lock_view).setPinLockListener(object : PinLockListener {
                    override fun onComplete(pin: String) {
                        // Plain string comparison of the entered PIN with the stored password.
                        if (currentModulePreferences.getPassword() == pin) {
                            shouldVibrateOnAuthFailedError = false // Only vibrate when the fingerprint view is active
                            if (fingerprint != null) {
                                fingerprint?.cancel()
                                fingerprint = null
                            }

                            dialog?.dismiss()
                            unlockForSession(currentApp)
                            Log.out(applicationContext, "AppCheckService;onComplete():", "cometin_applock", "Authenticated with PIN", false)
                        } else {
                            inflated.findViewById<TextView>(R.id.lock_attempts_passcode).text = applicationContext.resources.getString(R.string.passcode_incorrect)
                            // Clears the entered digits for another try; the dialog stays up.
                            inflated.findViewById<PinLockView>(R.id.pin_lock_view).resetPinLockView()
                        }
                    }

                    override fun onEmpty() {
                        inflated.findViewById<TextView>(R.id.lock_attempts_passcode).text = applicationContext.resources.getString(R.string.enter_passcode)

                    }

                    override fun onPinChange(pinLength: Int, intermediatePin: String) = Unit // Needed to implement this blank function so we can implement the callbacks
                })
            }
            currentModulePreferences.getPasswordType() == 1 -> { // pattern is 1
                /**
                 * Inflate SecurityActivity for Pattern
                 */
                stub.layoutResource = R.layout.fragment_pattern_password
                inflated = stub.inflate()
                inflated.findViewById<TextView>(R.id.lock_attempts_pattern).text = applicationContext.resources.getString(R.string.draw_pattern)
                inflated.findViewById<Lock9View>(R.id.lock_9_view).setGestureCallback(object : Lock9View.GestureCallback {
                    override fun onNodeConnected(numbers: IntArray) {
                        inflated.findViewById<TextView>(R.id.lock_attempts_pattern).text = applicationContext.resources.getString(R.string.draw_pattern)

                    }

                    override fun onGestureFinished(numbers: IntArray) {
                        // The pattern's node numbers are turned into a string by PasswordUtils and
                        // compared with the stored password, so the stored form must match that
                        // conversion.
                        if (currentModulePreferences.getPassword() == PasswordUtils.arrayToString(numbers)) {

                            if (fingerprint != null) {
                                fingerprint?.cancel()
                                fingerprint = null
                            }

                            dialog?.dismiss()
                            unlockForSession(currentApp)
                            Log.out(applicationContext, "AppCheckService;onGestureFinished():", "cometin_applock", "Authenticated with Pattern", false)

                        } else {
                            // A wrong pattern only changes the message text.
                            inflated.findViewById<TextView>(R.id.lock_attempts_pattern).text = applicationContext.resources.getString(R.string.pattern_incorrect)
                        }
                    }
                })
            }
        }
    }

    /**
     * With immediate lock off, the app stays in unlockedApps until the screen turns off and a
     * toast is shown; with it on nothing is stored, so leaving and reopening the app prompts
     * again.
     */
    private fun unlockForSession(currentApp: String) {
        if (currentModulePreferences.getImmediateLock() == false) {
            unlockedApps!!.add(currentApp)
        }
        if (currentModulePreferences.getImmediateLock() == false) {
            Toast.makeText(applicationContext, applicationContext.resources.getString(R.string.app_unlocked), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Stops right away when the module is reported disabled; START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!ModuleManager.getModuleStatus(applicationContext, "cometin_applock")) {
            stopSelf()
        }
        return Service.START_STICKY
    }

    /**
     * Tears down in order: receiver, timer so no more ticks post, overlay view, then the dialog
     * with its fingerprint scan; errors from these are logged so the module step below still runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.out(applicationContext, "AppCheckService;onDestroy():", "cometin_applock", "Killing service...", false)

        this.unregisterReceiver(mReceiver)

        try {
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
            if (imageView != null) {
                if (windowManager != null) {
                    windowManager!!.removeView(imageView)
                }
            }
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    if (fingerprint != null) {
                        fingerprint?.cancel()
                        fingerprint = null
                    }
                    dialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            Log.out(applicationContext, "onDestroy();L508", "cometin_applock", e.printStackTrace().toString(), false)
        }


        // Just to make sure, disable the module
        Services.stopAndDisableModule(applicationContext)

        stopForeground(true)
        stopSelf()
    }

    /**
     * Returns the app label, or an empty string when the package cannot be found.
     */
    private fun getAppName(context: Context, packagename: String): CharSequence? {
        val packageManager = context.packageManager
        var appInfo: ApplicationInfo? = null
        try {
            appInfo = packageManager.getApplicationInfo(packagename, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.out(applicationContext, "getAppName();", "cometin_applock", e.printStackTrace().toString(), false)
        }
        val appName =
            if (appInfo != null) packageManager.getApplicationLabel(appInfo) else ""
        return appName
    }

    /**
     * Below API 26, only a BitmapDrawable icon yields a bitmap, and any other drawable gives null,
     * so showDialog then skips the tint; from API 26 the work goes to AppIconHelperV26.
     */
    private fun getAppIcon(packagename: String): Bitmap? {
        var bitmapDrawable: Drawable? = null // To get dominant color later
        var bitmapimg: Bitmap? = null // To get dominant color later

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // Cant use normal icon retrieving method in Android 8.0 (?) and upwards. Use AppIconHelperV26 instead
            try {
                bitmapDrawable = packageManager.getApplicationIcon(packagename)
                if (bitmapDrawable is BitmapDrawable) {
                    bitmapimg = (bitmapDrawable as BitmapDrawable).bitmap
                }
            } catch (e: java.lang.Exception) {
                Log.out(applicationContext, "getAppIcon();", "cometin_applock", e.printStackTrace().toString(), false)
            }
        } else {
            bitmapimg = AppIconHelperV26.getAppIcon(packageManager, packagename)
        }
        return bitmapimg
    }


    /**
     * Process-wide state shared by the timer task, the dialog callbacks and the static screen-off
     * receiver.
     */
    companion object {
        /**
         * Packages that passed the lock this screen session.
         */
        var unlockedApps = ArrayList<String>()
        /**
         * Package a dialog was last raised for; an empty string means none.
         */
        var previousApp = ""
        /**
         * Last locked package seen in front; the dialog text and the unlock callbacks read it.
         */
        var currentApp = ""
    }
}
