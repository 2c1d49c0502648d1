/*
 * Runs the ambient display page. onCreate reads the module preferences once into
 * currentModulePreferences, places and fills the clock, date, weather, battery and notification
 * views from them, then wires the touch, proximity and fingerprint gestures and the broadcast
 * receivers. After that the page is driven by events: each minute tick redraws the clock and
 * battery, local broadcasts add or remove notifications, and gestures go through doGesture, which
 * may close the page. AmbientDisplayActive records whether the page is between onStart and onStop.
 * onDestroy undoes what onCreate set up, including the screen timeout that changeScreenTimeout
 * replaced.
 */
package host.stjin.cometin_ambientdisplay.ambientdisplay

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.fingerprint.FingerprintManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.GestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.airbnb.lottie.LottieAnimationView
import com.arbelkilani.clock.Clock
import com.kwabenaberko.openweathermaplib.constant.Lang
import com.kwabenaberko.openweathermaplib.constant.Units
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper
import com.kwabenaberko.openweathermaplib.implementation.callback.CurrentWeatherCallback
import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather
import com.tomer.fadingtextview.FadingTextView

import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.prefs.SettingsManager
import host.stjin.cometin_ambientdisplay.service.NotificationListener
import host.stjin.cometin_ambientdisplay.utils.TimeHelper

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * The ambient display: a dark full-screen page shown over the lock screen while the screen would
 * be off, laid out as the designer saved it (clock, date, weather, battery, the notification that
 * woke it, previous notification icons, an animation) and answering the gestures set there.
 * Started with the extras showNotification (false: nothing woke it), KeepScreenOn (always-on) and,
 * from a notification, tickertext / packagename / posttime.
 */
class AmbientDisplayActivity : AppCompatActivity() {

    /**
     * Whether a display is on screen now; the notification listener then passes new notifications
     * to it instead of starting another one.
     */
    object AmbientDisplayActive {
        /**
         * Volatile makes a change made on the main thread visible at once to a read from any other
         * thread.
         */
        @Volatile
        internal var active = false

        fun isActive(): Boolean = active
    }

    /**
     * Set first thing in onCreate; every other method reads its settings from here, so none of
     * them may run before that.
     */
    lateinit var currentModulePreferences: ModulePrefs

    /** The fingerprint reader, when the device has one with a finger enrolled and its gesture is set. */
    var fingerprint: FingerprintManager? = null
    /**
     * Kept so onDestroy can cancel a fingerprint listen that is still running; null when
     * listenForFingerprint never started one.
     */
    private var fingerprintSignal: CancellationSignal? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Registered for the "StatusBarNotification" local broadcast in onCreate and unregistered in
     * onDestroy.
     */
    private val newNotificationReceiver = NewNotificationReceiver(this)
    /**
     * Read from the intent in onCreate; when true, the screen-off broadcast does not close the
     * page and the window keeps the screen on.
     */
    private var keepScreenOn = false
    /**
     * Holds the system timeout from before changeScreenTimeout wrote its own; it stays null if
     * that never happened, so onDestroy writes nothing back.
     */
    private var previousScreenTimeout: Int? = null
    private var sensorManager: SensorManager? = null
    /**
     * Highest proximity reading seen since the last wave, used as the baseline for spotting the
     * next one.
     */
    private var maxProximityFound = 0F

    /**
     * Handles the "RemoveStatusBarNotification" local broadcast: every gallery icon tagged with
     * the package goes, and the notification panel is cleared if it shows that package.
     */
    private val removedNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val packageName = intent?.getStringExtra("packageName") ?: return
            val gallery = findViewById<LinearLayout>(R.id.ambientdisplay_app_icon_gallery)
            // Walks backwards so that removing child i leaves the indexes of the children still to
            // check unchanged; this also removes every icon of a package added more than once.
            for (i in gallery.childCount - 1 downTo 0) {
                if (gallery.getChildAt(i).tag == packageName) gallery.removeViewAt(i)
            }
            // showNotificationInfo stores the shown package as the panel's tag, which is what this
            // compares against.
            if (findViewById<View>(R.id.ambientdisplay_notification_RL).tag == packageName) {
                showNotificationInfo(null, null, null)
            }
        }
    }

    /** Screen off ends a display that was only woken for a moment; the time tick redraws the clock. */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // A page started only for a notification ends as soon as the screen goes off; an
                // always-on page stays.
                Intent.ACTION_SCREEN_OFF -> if (!keepScreenOn) finish()
                // The tick comes once a minute, so the clock text and the battery level are at
                // most a minute old.
                Intent.ACTION_TIME_TICK -> {
                    showClockDate()
                    showBattery()
                }
            }
        }
    }

    /**
     * Moves all shown elements by a random amount every minute so the same pixels are not lit all
     * the time. Each offset is drawn from -10 to 10 inclusive (nextInt's upper bound is exclusive,
     * hence the +1), and the runnable posts itself again until onDestroy clears the handler.
     */
    private val burnInShift = object : Runnable {
        override fun run() {
            val content = findViewById<View>(R.id.ambientdisplay_elements_RL)
            content.translationX = Random.nextInt(-BURN_IN_SHIFT, BURN_IN_SHIFT + 1).toFloat()
            content.translationY = Random.nextInt(-BURN_IN_SHIFT, BURN_IN_SHIFT + 1).toFloat()
            handler.postDelayed(this, BURN_IN_INTERVAL)
        }
    }

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null) return
            // The baseline only ever rises between waves, so it settles at the reading for an
            // uncovered sensor.
            if (event.values[0] > maxProximityFound) maxProximityFound = event.values[0]
            // A wave: the reading falls more than 2 below the highest seen, as in wave to wake.
            if (event.values[0] < maxProximityFound - 2F) {
                // Example: baseline 5, a reading of 0 is below 3, so the air gesture runs and the
                // baseline drops to 0; no new wave can register until a later reading raises it
                // again.
                maxProximityFound = 0F
                doGesture(currentModulePreferences.airGesture)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentModulePreferences = ModulePrefs(applicationContext)
        // Read before the window flags are set, because it decides whether FLAG_KEEP_SCREEN_ON is
        // added.
        keepScreenOn = intent.getBooleanExtra("KeepScreenOn", false)
        // From API 27 the activity methods replace the window flags for showing over the lock
        // screen and turning the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_ambient_display)
        AmbientDisplay().wakeUpDevice(applicationContext)

        // The animation view is visible only while a play is running and hides itself when it
        // ends.
        findViewById<LottieAnimationView>(R.id.ambient_lottieview).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                findViewById<LottieAnimationView>(R.id.ambient_lottieview).visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<LottieAnimationView>(R.id.ambient_lottieview).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        // Positions and sizes are applied before the views are filled, so each element appears
        // where the designer put it.
        setCoordinators()
        showClockDate()
        showWeather()
        showBattery()
        showGestureText()
        // A notification is shown only when showNotification is not false and a package name came
        // with it; any other start clears the panel so nothing stale stays. A missing posttime
        // counts as now.
        if (intent.getBooleanExtra("showNotification", true) && intent.getStringExtra("packagename") != null) {
            showNotificationInfo(intent.getStringExtra("tickertext"), intent.getStringExtra("packagename"), intent.getLongExtra("posttime", System.currentTimeMillis()))
            playAnimation()
            addAppIconGallery(intent.getStringExtra("packagename")!!)
        } else {
            showNotificationInfo(null, null, null)
        }
        setGestures()
        // Must run before onDestroy so that previousScreenTimeout holds the value to restore.
        changeScreenTimeout()

        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_TIME_TICK)
        registerReceiver(screenReceiver, filter)
        // Local broadcasts only reach receivers inside this app process.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(newNotificationReceiver, IntentFilter("StatusBarNotification"))
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(removedNotificationReceiver, IntentFilter("RemoveStatusBarNotification"))
        // When burn-in prevention is on, the first shift comes one interval after start, then
        // burnInShift repeats itself.
        if (currentModulePreferences.amoledBurnInPrevention) {
            handler.postDelayed(burnInShift, BURN_IN_INTERVAL)
        }
    }

    override fun onStart() {
        super.onStart()
        // Set and cleared with visibility, so a page that is hidden but not yet destroyed counts
        // as inactive.
        AmbientDisplayActive.active = true
    }

    override fun onStop() {
        super.onStop()
        AmbientDisplayActive.active = false
    }

    override fun onDestroy() {
        // Cleared here as well, so the flag is false once the page is gone even if onStop did not
        // clear it.
        AmbientDisplayActive.active = false
        // Removing everything queued on the handler stops the repeating burn-in shift.
        handler.removeCallbacksAndMessages(null)
        unregisterReceiver(screenReceiver)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(newNotificationReceiver)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(removedNotificationReceiver)
        // Both are null when the gesture was not set up, which makes these calls no-ops.
        sensorManager?.unregisterListener(proximityListener)
        fingerprintSignal?.cancel()
        // The device's own screen timeout comes back once the display is gone.
        previousScreenTimeout?.let {
            SettingsManager.SystemSettings.putScreenTimeout(applicationContext, contentResolver, it)
        }
        super.onDestroy()
    }

    /**
     * Shows the notification that woke the display, as far as the designer's notification options
     * allow; null clears it.
     */
    fun showNotificationInfo(tickerText: String?, packageName: String?, postTime: Long?) {
        // The panel's tag holds the shown package, or null when nothing is shown;
        // removedNotificationReceiver reads it.
        val notification = findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL)
        // With notifications turned off in the designer, every call clears the panel, whatever it
        // is given.
        if (packageName == null || !currentModulePreferences.showNotifications) {
            notification.tag = null
            findViewById<TextView>(R.id.ambient_tickertext).text = ""
            findViewById<ImageView>(R.id.ambient_notificationicon).setImageDrawable(null)
            findViewById<TextView>(R.id.ambient_appname).text = ""
            findViewById<TextView>(R.id.ambient_time).text = ""
            notification.visibility = View.GONE
            return
        }
        notification.tag = packageName
        notification.visibility = View.VISIBLE
        // Falls back to the raw package name when the app's info cannot be read, for example when
        // the package is not found.
        findViewById<TextView>(R.id.ambient_appname).text = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0))
        } catch (e: Exception) {
            packageName
        }
        // The time, content and icon each follow their own designer switch; a hidden part is
        // emptied too, so old text never shows when it is turned back on.
        if (currentModulePreferences.showNotificationTime && postTime != null) {
            findViewById<TextView>(R.id.ambient_time).text = TimeHelper().getTimeFromLong(postTime)
            findViewById<TextView>(R.id.ambient_time).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.ambient_time).text = ""
            findViewById<TextView>(R.id.ambient_time).visibility = View.GONE
        }
        if (currentModulePreferences.showNotificationContent) {
            findViewById<TextView>(R.id.ambient_tickertext).text = tickerText
            findViewById<TextView>(R.id.ambient_tickertext).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.ambient_tickertext).text = ""
            findViewById<TextView>(R.id.ambient_tickertext).visibility = View.GONE
        }
        val icon = findViewById<ImageView>(R.id.ambient_notificationicon)
        if (currentModulePreferences.showNotificationIcon) {
            // An icon that cannot be loaded hides the icon view instead of failing the whole
            // panel.
            try {
                icon.setImageDrawable(packageManager.getApplicationIcon(packageName))
                icon.visibility = View.VISIBLE
            } catch (e: Exception) {
                icon.setImageDrawable(null)
                icon.visibility = View.GONE
            }
        } else {
            icon.setImageDrawable(null)
            icon.visibility = View.GONE
        }
    }

    /** Plays the animation chosen in the designer once; it hides itself when done. */
    fun playAnimation() {
        val lottie = findViewById<LottieAnimationView>(R.id.ambient_lottieview)
        lottie.visibility = View.VISIBLE
        try {
            // Opening and closing the asset first checks that the file exists, so a missing name
            // falls back to future-ripple.json instead of failing in setAnimation.
            assets.open(currentModulePreferences.animationFile).close()
            lottie.setAnimation(currentModulePreferences.animationFile)
        } catch (e: Exception) {
            Log.out(applicationContext, "playAnimation()", "cometin_ambientdisplay", "Animation " + currentModulePreferences.animationFile + " not found. Switching to future ripple...", false)
            lottie.setAnimation("future-ripple.json")
        }
        // The listener added in onCreate hides the view again when this play ends.
        lottie.playAnimation()
    }

    /** Adds the icon of an app that posted a notification to the row of previous ones. */
    fun addAppIconGallery(packageName: String) {
        // Does nothing when the gallery of previous notifications is switched off in the designer.
        if (currentModulePreferences.showPreviousNotificationGallery) {
            try {
                val iv = ImageView(this)
                // Each icon is 100 by 100 pixels with 5 pixels of margin on every side.
                val params = LinearLayout.LayoutParams(100, 100)
                params.setMargins(5, 5, 5, 5)
                iv.layoutParams = params
                iv.setImageDrawable(packageManager.getApplicationIcon(packageName))
                // The tag lets removedNotificationReceiver find every icon of a package that is
                // removed.
                iv.tag = packageName
                findViewById<LinearLayout>(R.id.ambientdisplay_app_icon_gallery).addView(iv)
            } catch (e: Exception) {
                Log.out(applicationContext, "AmbientDisplayActivity;addAppIconGallery()", "cometin_ambientdisplay", "Packagename not found (icon) catch: $e", false)
            }
        }
    }

    /** The positions and sizes saved by the designer's drag and size settings. */
    private fun setCoordinators() {
        val clock = findViewById<RelativeLayout>(R.id.ambientdisplay_clock_RL)
        var params = clock.layoutParams as RelativeLayout.LayoutParams
        // The clock box is square, its side being the clock size.
        params.width = currentModulePreferences.clockStyleSize
        params.height = currentModulePreferences.clockStyleSize
        clock.layoutParams = params
        clock.x = currentModulePreferences.clockMarginLeft.toFloat()
        clock.y = currentModulePreferences.clockMarginTop.toFloat()

        val date = findViewById<RelativeLayout>(R.id.ambientdisplay_date_RL)
        params = date.layoutParams as RelativeLayout.LayoutParams
        // The date box is twice as wide as it is high; a date size of 60 gives 120 by 60.
        params.width = currentModulePreferences.dateStyleSize * 2
        params.height = currentModulePreferences.dateStyleSize
        date.layoutParams = params
        date.x = currentModulePreferences.dateMarginLeft.toFloat()
        date.y = currentModulePreferences.dateMarginTop.toFloat()

        // The weather, notification and battery views keep their layout size and are only moved.
        findViewById<LinearLayout>(R.id.ambientdisplay_weather_RL).x = currentModulePreferences.weatherMarginLeft.toFloat()
        findViewById<LinearLayout>(R.id.ambientdisplay_weather_RL).y = currentModulePreferences.weatherMarginTop.toFloat()
        findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL).x = currentModulePreferences.notificationsMarginLeft.toFloat()
        findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL).y = currentModulePreferences.notificationsMarginTop.toFloat()
        findViewById<TextView>(R.id.ambientdisplay_battery_textview).x = currentModulePreferences.batteryMarginLeft.toFloat()
        findViewById<TextView>(R.id.ambientdisplay_battery_textview).y = currentModulePreferences.batteryMarginTop.toFloat()
    }

    private fun showClockDate() {
        val t = TimeHelper()
        val clockText = findViewById<TextView>(R.id.ambientdisplay_clock)
        val analog = findViewById<Clock>(R.id.ambientdisplay_analog_clock)
        // Every call starts by showing the text clock and hiding the analog one; each style then
        // changes only what it needs, so the page is right when a minute tick redraws it.
        clockText.textSize = currentModulePreferences.clockStyleSize.toFloat()
        clockText.setTextColor(currentModulePreferences.clockColor)
        clockText.visibility = View.VISIBLE
        analog.visibility = View.GONE
        when (currentModulePreferences.clockStyle) {
            "none" -> {
                clockText.text = ""
                clockText.visibility = View.GONE
            }
            "bold" -> {
                clockText.text = getString(R.string.bold_clock, t.getHours(applicationContext), t.getMinutes())
                clockText.setTypeface(null, Typeface.BOLD)
                clockText.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            "digital" -> {
                clockText.text = getString(R.string.digital_clock, t.getHours(applicationContext), t.getMinutes())
                clockText.setTypeface(null, Typeface.NORMAL)
                clockText.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            "text" -> {
                clockText.text = getString(R.string.text_clock, t.getHoursText(applicationContext), t.getTenthMinutesText(applicationContext), t.getMinutesText(applicationContext))
                clockText.setTypeface(null, Typeface.NORMAL)
                clockText.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            else -> if (currentModulePreferences.clockStyle.lowercase(Locale.getDefault()).contains("analog")) {
                clockText.visibility = View.GONE
                analog.visibility = View.VISIBLE
                analog.setTheme(t.getAnalogClockStyle(applicationContext))
                // One designer colour is used for every part of the analog face.
                val color = currentModulePreferences.clockColor
                analog.setBorderColor(color)
                analog.setDegreesColor(color)
                analog.setCenterInnerColor(color)
                analog.setCenterOuterColor(color)
                analog.setHoursNeedleColor(color)
                analog.setHoursProgressColor(color)
                analog.setHoursValuesColor(color)
                analog.setMinutesNeedleColor(color)
                analog.setMinutesProgressColor(color)
                analog.setSecondsNeedleColor(color)
                analog.setSecondsProgressColor(color)
                analog.setClockListener(CurrentTimeClockListener)
            }
        }

        val date = findViewById<TextView>(R.id.ambientdisplay_date)
        date.textSize = currentModulePreferences.dateStyleSize.toFloat()
        date.setTextColor(currentModulePreferences.dateColor)
        when (currentModulePreferences.dateStyle) {
            "short" -> {
                date.visibility = View.VISIBLE
                // DateFormat follows the device's default locale, so the short and full forms
                // differ by region.
                date.text = DateFormat.getDateInstance(DateFormat.SHORT).format(Date())
            }
            "full" -> {
                date.visibility = View.VISIBLE
                date.text = DateFormat.getDateInstance(DateFormat.FULL).format(Date())
            }
            "none" -> date.visibility = View.GONE
        }
    }

    private fun showWeather() {
        val weatherText = findViewById<TextView>(R.id.weather_text)
        val weatherImage = findViewById<ImageView>(R.id.weather_image)
        // Both views start hidden, so a disabled module, a failed request or a reply that never
        // comes leaves no weather on screen.
        weatherText.visibility = View.GONE
        weatherImage.visibility = View.GONE
        if (!currentModulePreferences.weatherEnabled) return
        val helper = OpenWeatherMapHelper(currentModulePreferences.openWeatherAPIKey)
        helper.setUnits(if (currentModulePreferences.weatherUnitsShouldUseFahrenheit) Units.IMPERIAL else Units.METRIC)
        // setLang throws for a language outside Lang.SUPPORTED: a device in "nl" gets Dutch, while
        // "ko" is not in that set and falls back to English.
        try {
            helper.setLang(Locale.getDefault().language)
        } catch (e: Exception) {
            helper.setLang(Lang.ENGLISH)
        }
        // The reply comes back on the main thread, possibly after the page has closed.
        helper.getCurrentWeatherByCityName(currentModulePreferences.openWeatherCity, object : CurrentWeatherCallback {
            override fun onSuccess(currentWeather: CurrentWeather?) {
                // A reply that arrives after the page is destroyed is dropped, so no gone views
                // are touched.
                if (isDestroyed || currentWeather == null) return
                val appearance = currentModulePreferences.weatherAppearance
                // Appearance 0 shows text and icon, 1 only the text, 2 only the icon.
                if (appearance == 0 || appearance == 1) {
                    weatherText.visibility = View.VISIBLE
                    // Temperatures are cut to whole numbers: a description "light rain" with temp
                    // 12.7, max 14.2 and min 9.8 reads "light rain  12°" over "14°/9°".
                    weatherText.text = String.format("%s  %s°\n%s°/%s°", currentWeather.weather?.get(0)?.description, "" + currentWeather.main?.temp?.toInt(), "" + currentWeather.main?.tempMax?.toInt(), "" + currentWeather.main?.tempMin?.toInt())
                }
                if (appearance == 0 || appearance == 2) {
                    weatherImage.visibility = View.VISIBLE
                    ImageLoaderThread(this@AmbientDisplayActivity, "https://openweathermap.org/img/wn/" + currentWeather.weather?.get(0)?.icon + "@2x.png", weatherImage).start()
                }
            }

            // A failure is only logged; the weather views stay hidden.
            override fun onFailure(throwable: Throwable?) {
                Log.out(applicationContext, "AmbientDisplayActivity:showWeather()", "cometin_ambientdisplay", throwable?.message.toString(), false)
            }
        })
    }

    private fun showBattery() {
        val battery = findViewById<TextView>(R.id.ambientdisplay_battery_textview)
        if (!currentModulePreferences.batteryEnabled) {
            battery.visibility = View.GONE
            return
        }
        battery.visibility = View.VISIBLE
        // Registering a null receiver for the battery broadcast returns its last sticky intent
        // without listening for more.
        val batteryStatus: Intent? = applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing intent or extra gives -1, which matches no charging state, so only the
        // percentage is shown.
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        val level = (getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        battery.text = if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            // USB power is shown as slow charging; any other plug while charging or full is shown
            // as charging.
            getString(if (plugged == BatteryManager.BATTERY_PLUGGED_USB) R.string._charging_slowly else R.string._charging, level)
        } else "$level%"
    }

    /** The gestures set in the designer, spelled out when the designer says so. */
    private fun showGestureText() {
        val fading = findViewById<FadingTextView>(R.id.ambient_display_fadingtextview)
        if (!currentModulePreferences.showGestureOnAD) {
            fading.visibility = View.GONE
            return
        }
        // Each preference stores an index into this array; 0 means no action and any index outside
        // it is skipped, so only set gestures are listed.
        val options = resources.getStringArray(R.array.ambient_display_gesture_options)
        val p = currentModulePreferences
        val gestures = ArrayList<String>()
        for ((text, gesture) in listOf(R.string.single_tap_to to p.singleTapGesture, R.string.double_tap_to_ to p.doubleTapGesture,
                R.string.swipe_up_to_ to p.swipeUpGesture, R.string.swipe_down_to_ to p.swipeDownGesture,
                R.string.swipe_left_to_ to p.swipeLeftGesture, R.string.swipe_right_to to p.swipeRightGesture,
                R.string.wave_to_ to p.airGesture, R.string.touch_the_fingerprint_scanner_ to p.fingerprintTouchGesture)) {
            if (gesture in 1 until options.size) gestures.add(getString(text, options[gesture]))
        }
        // The empty entry adds a blank step to the rotating texts.
        gestures.add("")
        fading.visibility = View.VISIBLE
        fading.setTexts(gestures.toTypedArray())
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setGestures() {
        val p = currentModulePreferences
        // Each gesture of the listener hands back what doGesture returns.
        val detector = GestureDetector(this, object : CustomGestureListener() {
            override fun onTouch() = doGesture(p.singleTapGesture)
            override fun onDoubleTap() = doGesture(p.doubleTapGesture)
            override fun onSwipeRight() = doGesture(p.swipeRightGesture)
            override fun onSwipeLeft() = doGesture(p.swipeLeftGesture)
            override fun onSwipeUp() = doGesture(p.swipeUpGesture)
            override fun onSwipeDown() = doGesture(p.swipeDownGesture)
        })
        // Every touch on the page goes to the gesture detector, which decides between tap, double
        // tap and swipes.
        findViewById<View>(R.id.ambientdisplay_root).setOnTouchListener { _, event -> detector.onTouchEvent(event) }
        // A tap on the notification opens it, whatever the gestures are.
        findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL).setOnClickListener { doGesture(GESTURE_OPEN_NOTIFICATION) }

        // The proximity sensor is only listened to when the air gesture is set and the device has
        // such a sensor.
        if (p.airGesture != 0) {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let {
                sensorManager?.registerListener(proximityListener, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
        if (p.fingerprintTouchGesture != 0) {
            listenForFingerprint()
        }
    }

    /** Any finger on the reader counts as a touch, known or not. A device without one has no such gesture. */
    @Suppress("DEPRECATION")
    private fun listenForFingerprint() {
        // A device without the fingerprint service returns here and gets no fingerprint gesture.
        val manager = getSystemService(FingerprintManager::class.java) ?: return
        try {
            if (!manager.isHardwareDetected || !manager.hasEnrolledFingerprints()) return
            fingerprint = manager
            val signal = CancellationSignal()
            fingerprintSignal = signal
            // No crypto object and flags 0: the reader is used only to notice a finger, and the
            // callback runs on the main-thread handler.
            manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                    doGesture(currentModulePreferences.fingerprintTouchGesture)
                }

                // A finger that does not match still runs the gesture, as the comment above says.
                override fun onAuthenticationFailed() {
                    doGesture(currentModulePreferences.fingerprintTouchGesture)
                }
            }, handler)
        } catch (e: SecurityException) {
            Log.out(applicationContext, "AmbientDisplayActivity;listenForFingerprint()", "cometin_ambientdisplay", e.toString(), false)
        }
    }

    /**
     * Runs the action at [gesture] in ambient_display_gesture_options: 0 nothing, 1 close the
     * display, 2 open the last notification. Returns whether something was done.
     */
    private fun doGesture(gesture: Int): Boolean {
        // Any other value, 0 included, does nothing and returns false.
        when (gesture) {
            GESTURE_CLOSE -> finish()
            GESTURE_OPEN_NOTIFICATION -> {
                try {
                    // latestintent may be null, in which case nothing opens but the page still
                    // closes.
                    NotificationListener.GlobalVars.latestintent?.send()
                } catch (e: Exception) {
                    Log.out(applicationContext, "AmbientDisplayActivity;doGesture()", "cometin_ambientdisplay", e.toString(), false)
                }
                finish()
            }
            else -> return false
        }
        return true
    }

    /** The screen stays on for the designer's timeout while a display is shown, if allowed to write settings. */
    private fun changeScreenTimeout() {
        // Without permission to write system settings the timeout is left alone and
        // previousScreenTimeout stays null.
        if (currentModulePreferences.changeScreenTimeout && Settings.System.canWrite(applicationContext)) {
            try {
                // The old value is read before the new one is written, so onDestroy can put it
                // back.
                previousScreenTimeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
                SettingsManager.SystemSettings.putScreenTimeout(applicationContext, contentResolver, currentModulePreferences.screenTimeout.toInt())
            } catch (e: Exception) {
                Log.out(applicationContext, "AmbientDisplayActivity;changeScreenTimeout()", "cometin_ambientdisplay", e.toString(), false)
            }
        }
    }

    private companion object {
        const val GESTURE_CLOSE = 1
        const val GESTURE_OPEN_NOTIFICATION = 2
        const val BURN_IN_SHIFT = 10
        const val BURN_IN_INTERVAL = 60_000L
    }
}
