/*
 * Drives a full-screen ambient display designer that shows a live preview of the clock, date,
 * weather, battery, gesture hints, a sample notification and an icon gallery, with a slide-up
 * settings panel of tabbed pages on top. Settings pages call the public setters, which write one
 * value into the shared ModulePrefs object and then rerun previewMode, or only the clock and date
 * preview, so the preview follows each change. Long-pressing a preview element opens a menu that
 * either jumps the panel to that element's page or puts the element into move mode. In move mode,
 * drag listeners write the element's screen position back into the preferences. The preferences
 * object, the slide-up panel and the move snackbar are late-initialised in onCreate, and each must
 * exist before any preview, menu or drag method uses it.
 */
package host.stjin.cometin_ambientdisplay.ui.designer

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.BatteryManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.arbelkilani.clock.Clock
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.kwabenaberko.openweathermaplib.constant.Lang
import com.kwabenaberko.openweathermaplib.constant.Units
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper
import com.kwabenaberko.openweathermaplib.implementation.callback.CurrentWeatherCallback
import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather
import com.mancj.slideup.SlideUp
import com.mancj.slideup.SlideUpBuilder
import com.tomer.fadingtextview.FadingTextView

import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.utils.TimeHelper
import host.stjin.cometin_ambientdisplay.utils.ui.NoSwipeBehavior

import io.github.hyuwah.draggableviewlib.Draggable
import io.github.hyuwah.draggableviewlib.DraggableListener
import io.github.hyuwah.draggableviewlib.DraggableUtils

import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Activity that owns every preview view; all lookups go through findViewById on each use, so no
 * view references are cached between calls.
 */
class AmbientDisplayDesignerActivity : BaseSplitActivity() {

    /**
     * Read by every preview method and written by the setters and drag listeners; created in
     * setPrefs, which onCreate runs before anything else touches it.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Slide-up settings panel built in setSlider; the page listener, the FAB click and the
     * long-press menu all show or hide it.
     */
    lateinit var slideUp: SlideUp

    /**
     * Indefinite hint shown while one element is in move mode; built in initMoveSnackBar and
     * dismissed by every makeXxxDraggable(false) call.
     */
    private lateinit var snackbar: Snackbar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces night mode on this activity's delegate, so the designer is dark whatever the
        // system setting is.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_ambient_display_designer)

        window.navigationBarColor = ContextCompat.getColor(applicationContext, host.stjin.cometin.R.color.md_grey_900)
        window.statusBarColor = ContextCompat.getColor(applicationContext, host.stjin.cometin.R.color.md_black_1000)


        // Must run first: every later step reads currentModulePreferences, and reading a lateinit
        // property before it is set throws UninitializedPropertyAccessException.
        setPrefs(applicationContext)

        // Built before setSlider and the listeners, because the menu, the Done action and
        // removeAllDraggableViews all call show or dismiss on it.
        initMoveSnackBar()

        // The how-to overlay appears only until the understood button sets sawIntro; later
        // launches hide it straight away.
        if (currentModulePreferences.sawIntro) {
            findViewById<RelativeLayout>(R.id.ambient_designer_how_to_RL).visibility = View.GONE

        } else {
            findViewById<LottieAnimationView>(R.id.ambient_display_how_to_lottieview).playAnimation()
            findViewById<RelativeLayout>(R.id.ambient_designer_how_to_RL).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.ambient_display_how_to_lottieview).setAnimation("long-press.json")
            findViewById<MaterialButton>(R.id.ambient_display_how_to_understood_button).setOnClickListener {
                currentModulePreferences.sawIntro = true
                findViewById<LottieAnimationView>(R.id.ambient_display_how_to_lottieview).pauseAnimation()
                findViewById<RelativeLayout>(R.id.ambient_designer_how_to_RL).visibility = View.GONE
            }
        }
        setInsets()

        // First full render; previewMode already applies setCoordinators, so the later
        // setCoordinators call repeats the same positioning.
        previewMode()
        setSlider()
        setupViewPager()
        // Has to follow setupViewPager, because the tab views whose margins it changes exist only
        // after the TabLayout has been bound to the pager.
        setTabLayoutView()
        setCoordinators()
        setOnLongClickListener()
    }

    /**
     * Builds the hint texts for the fading text view. Each gesture preference is an index into
     * ambient_display_gesture_options, where 0 means no action and is skipped; any other index
     * picks the action name for that gesture's template string. Example: singleTapGesture 3,
     * swipeUpGesture 1 and the rest 0 give two hints, then the trailing empty string.
     */
    private fun setGestureArrayFadingText(): Array<String> {
        val gestures = ArrayList<String>()

        if (currentModulePreferences.singleTapGesture != 0) {
            gestures.add(applicationContext.resources.getString(R.string.single_tap_to, applicationContext.resources.getStringArray(R.array.ambient_display_gesture_options)[currentModulePreferences.singleTapGesture]))
        }

        if (currentModulePreferences.doubleTapGesture != 0) {
            gestures.add(applicationContext.resources.getString(R.string.double_tap_to_, applicationContext.resources.getStringArray(R.array.ambient_display_gesture_options)[currentModulePreferences.doubleTapGesture]))
        }


        if (currentModulePreferences.swipeUpGesture != 0) {
            gestures.add(applicationContext.resources.getString(R.string.swipe_up_to_, applicationContext.resources.getStringArray(R.array.ambient_display_gesture_options)[currentModulePreferences.swipeUpGesture]))
        }

        if (currentModulePreferences.swipeDownGesture != 0) {
            gestures.add(applicationContext.resources.getString(R.string.swipe_down_to_, applicationContext.resources.getStringArray(R.array.ambient_display_gesture_options)[currentModulePreferences.swipeDownGesture]))
        }


        if (currentModulePreferences.swipeLeftGesture != 0) {
            gestures.add(applicationContext.resources.getString(R.string.swipe_left_to_, applicationContext.resources.getStringArray(R.array.ambient_display_gesture_options)[currentModulePreferences.swipeLeftGesture]))
        }

        if (currentModulePreferences.swipeRightGesture != 0) {
            gestures.add(applicationContext.resources.getString(R.string.swipe_right_to, applicationContext.resources.getStringArray(R.array.ambient_display_gesture_options)[currentModulePreferences.swipeRightGesture]))
        }

        if (currentModulePreferences.airGesture != 0) {
            gestures.add(applicationContext.resources.getString(R.string.wave_to_, applicationContext.resources.getStringArray(R.array.ambient_display_gesture_options)[currentModulePreferences.airGesture]))
        }

        if (currentModulePreferences.fingerprintTouchGesture != 0) {
            gestures.add(applicationContext.resources.getString(R.string.touch_the_fingerprint_scanner_, applicationContext.resources.getStringArray(R.array.ambient_display_gesture_options)[currentModulePreferences.fingerprintTouchGesture]))
        }
        // The trailing empty entry means the array is never empty, even with every gesture at 0,
        // and the fading view cycles through one blank slot.
        gestures.add("")
        return gestures.toTypedArray()
    }

    /**
     * Shown whatever the gesture settings are; with none set it only cycles the blank entry.
     */
    private fun previewGestureListener() {
        findViewById<FadingTextView>(R.id.ambient_display_fadingtextview).visibility = View.VISIBLE
        findViewById<FadingTextView>(R.id.ambient_display_fadingtextview).setTexts(setGestureArrayFadingText())
    }

    /**
     * Text is read once per preview run, so the value only changes when previewMode runs again.
     */
    private fun previewBattery() {
        if (currentModulePreferences.batteryEnabled) {
            findViewById<TextView>(R.id.ambientdisplay_battery_textview).visibility = View.VISIBLE
            findViewById<TextView>(R.id.ambientdisplay_battery_textview).text = getBatteryStatus()
        } else {
            findViewById<TextView>(R.id.ambientdisplay_battery_textview).visibility = View.GONE
        }
    }

    /**
     * Builds the battery label from the sticky battery broadcast and the BatteryManager capacity
     * property. A charging device on USB gets the slow-charging template, other plug types get the
     * normal charging template, and a device that is not charging gets just the percentage.
     */
    private fun getBatteryStatus(): CharSequence {

        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything; the result can be null, which is why both extras fall back to -1.
        val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
            applicationContext.registerReceiver(null, ifilter)
        }


        // Check if charging made with WallCharger or PC.
        val chargingStatus: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                ?: -1
        // A FULL status counts as charging, so a full battery on the charger still shows a
        // charging text.
        val isCharging: Boolean =
                chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargingStatus == BatteryManager.BATTERY_STATUS_FULL
        // The EXTRA_PLUGGED plug type, or -1 when no intent was returned.
        val plugged: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                ?: -1

        // Only USB counts as slow; AC, wireless or -1 leave this false. Example: status CHARGING,
        // plugged USB, capacity 64 gives the _charging_slowly text filled with 64; status
        // DISCHARGING gives "64%".
        val chargePlug: Boolean =
                plugged == BatteryManager.BATTERY_PLUGGED_USB

        // The percentage comes from BATTERY_PROPERTY_CAPACITY rather than from the intent's level
        // and scale extras.
        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return if (isCharging) {
            if (chargePlug) {
                applicationContext.resources.getString(R.string._charging_slowly, bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            } else {
                applicationContext.resources.getString(R.string._charging, bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            }
        } else bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString() + "%"
    }

    /**
     * Applies the stored sizes and positions to the preview containers. Sizes go into layout
     * params as pixels, and positions are the screen coordinates saved by the drag listeners,
     * assigned as x and y.
     */
    private fun setCoordinators() {
        var params: RelativeLayout.LayoutParams = findViewById<RelativeLayout>(R.
        id.ambientdisplay_clock_RL).layoutParams as RelativeLayout.LayoutParams
        // The clock box is square; with clockStyleSize 120 it becomes 120 by 120 px.
        params.width = currentModulePreferences.clockStyleSize
        params.height = currentModulePreferences.clockStyleSize
        findViewById<RelativeLayout>(R.id.ambientdisplay_clock_RL).layoutParams = params
        findViewById<RelativeLayout>(R.id.ambientdisplay_clock_RL).x = currentModulePreferences.clockMarginLeft.toFloat()
        findViewById<RelativeLayout>(R.id.ambientdisplay_clock_RL).y = currentModulePreferences.clockMarginTop.toFloat()

        params = findViewById<RelativeLayout>(R.
        id.ambientdisplay_date_RL).layoutParams as RelativeLayout.LayoutParams
        // The date box is twice as wide as it is high: dateStyleSize 30 gives a 60 by 30 px box.
        params.width = currentModulePreferences.dateStyleSize * 2
        params.height = currentModulePreferences.dateStyleSize
        findViewById<RelativeLayout>(R.id.ambientdisplay_date_RL).layoutParams = params
        findViewById<RelativeLayout>(R.id.ambientdisplay_date_RL).x = currentModulePreferences.dateMarginLeft.toFloat()
        findViewById<RelativeLayout>(R.id.ambientdisplay_date_RL).y = currentModulePreferences.dateMarginTop.toFloat()

        // Weather, notifications and battery are only moved; their sizes stay as the layout
        // defines them.
        findViewById<LinearLayout>(R.id.ambientdisplay_weather_RL).x = currentModulePreferences.weatherMarginLeft.toFloat()
        findViewById<LinearLayout>(R.id.ambientdisplay_weather_RL).y = currentModulePreferences.weatherMarginTop.toFloat()

        findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL).x = currentModulePreferences.notificationsMarginLeft.toFloat()
        findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL).y = currentModulePreferences.notificationsMarginTop.toFloat()

        findViewById<TextView>(R.id.ambientdisplay_battery_textview).x = currentModulePreferences.batteryMarginLeft.toFloat()
        findViewById<TextView>(R.id.ambientdisplay_battery_textview).y = currentModulePreferences.batteryMarginTop.toFloat()
    }

    /**
     * i scales the stroke: 1 draws a 10 px white rectangular outline to mark move mode, and 0 sets
     * the background to null, which also removes any background the layout had given the view.
     */
    private fun setBorder(v: View, i: Int) {
        val sd = ShapeDrawable()
        sd.shape = RectShape()
        sd.paint.color = Color.WHITE
        sd.paint.strokeWidth = (i * 10).toFloat()
        sd.paint.style = Paint.Style.STROKE
        if (i == 0) {
            v.background = null
        } else v.background = sd
    }

    /**
     * Pops the long-press menu for a preview element; optionPage is the pager index of that
     * element's settings page, and anchor's id decides which element moves.
     */
    private fun showMenu(anchor: View, optionPage: Int) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.ambient_display_long_click_menu, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.ad_edit_customize -> {
                    // Customize leaves move mode on every element, dismisses the hint, opens the
                    // panel and hides the FAB; passing false to setCurrentItem jumps to the page
                    // without a scroll animation.
                    removeAllDraggableViews()
                    snackbar.dismiss()
                    slideUp.show()
                    findViewById<ExtendedFloatingActionButton>(R.id.ambient_designer_customize_fab).hide()
                    findViewById<ViewPager>(R.id.ambient_designer_VP).setCurrentItem(optionPage, false)
                }

                R.id.ad_edit_move -> {
                    // Move closes the panel and brings back the FAB, then resets every element
                    // before enabling one, so only a single element is draggable at a time.
                    slideUp.hide()
                    findViewById<ExtendedFloatingActionButton>(R.id.ambient_designer_customize_fab).show()
                    removeAllDraggableViews()
                    snackbar.show()

                    // An anchor id not listed here changes nothing beyond the reset and the hint.
                    when (anchor.id) {
                        R.id.ambientdisplay_clock_RL -> makeClockDraggable(true)
                        R.id.ambientdisplay_date_RL -> makeDateDraggable(true)
                        R.id.ambientdisplay_notification_RL -> makeNotificationsDraggable(true)
                        R.id.ambientdisplay_battery_textview -> makeBatteryDraggable(true)
                        R.id.ambientdisplay_weather_RL -> makeWeatherDraggable(true)
                    }
                }
            }
            // Returning true marks the menu item click as handled.
            true
        }

        popup.show()
    }

    private fun initMoveSnackBar() {
        // LENGTH_INDEFINITE keeps the hint up until it is dismissed, and anchoring it to the FAB
        // places it above that button. The Done action calls removeAllDraggableViews, which
        // already dismisses the snackbar through each element, so the extra dismiss is a repeat.
        snackbar = Snackbar.make(findViewById(android.R.id.content), applicationContext.getString(R.string.use_your_finger_to_move_the_view_around), Snackbar.LENGTH_INDEFINITE).setAction(applicationContext.getString(R.string.done)) {
            removeAllDraggableViews()
            snackbar.dismiss()
        }.setBehavior(NoSwipeBehavior())
                .setAnchorView(findViewById<ExtendedFloatingActionButton>(R.id.ambient_designer_customize_fab))
    }

    /**
     * With true, outlines the clock box and makes it draggable, with a listener that stores its
     * screen position on every move. With false, clears the outline, reapplies makeDraggable with
     * no listener, clears the touch listener and dismisses the hint. The date, weather,
     * notification and battery variants below follow the same pattern for their own view and
     * preference pair.
     */
    private fun makeClockDraggable(draggable: Boolean) {
        if (draggable) {
            setBorder(findViewById(R.id.ambientdisplay_clock_RL), 1)
            DraggableUtils.makeDraggable(this@AmbientDisplayDesignerActivity.findViewById(R.id.ambientdisplay_clock_RL), Draggable.STICKY.NONE, true, object : DraggableListener {
                override fun onPositionChanged(view: View) {
                    // getLocationOnScreen fills the array with absolute screen x and y, and these
                    // are the values setCoordinators later assigns to the view's x and y.
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    currentModulePreferences.clockMarginLeft = location[0]
                    currentModulePreferences.clockMarginTop = location[1]
                }
            })
        } else {
            setBorder(findViewById(R.id.ambientdisplay_clock_RL), 0)
            DraggableUtils.makeDraggable(this@AmbientDisplayDesignerActivity.findViewById(R.id.ambientdisplay_clock_RL), Draggable.STICKY.NONE, true, null)

            // Setting the touch listener to null drops whatever touch handling the previous
            // makeDraggable call installed on the view.
            findViewById<RelativeLayout>(R.id.ambientdisplay_clock_RL).setOnTouchListener(null)
            snackbar.dismiss()
        }
    }

    /**
     * Same flow as the clock, for the date box; positions go to dateMarginLeft and dateMarginTop.
     */
    private fun makeDateDraggable(draggable: Boolean) {
        if (draggable) {
            setBorder(findViewById(R.id.ambientdisplay_date_RL), 1)
            DraggableUtils.makeDraggable(findViewById<RelativeLayout>(R.id.ambientdisplay_date_RL), Draggable.STICKY.NONE, true, object : DraggableListener {
                override fun onPositionChanged(view: View) {
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    currentModulePreferences.dateMarginLeft = location[0]
                    currentModulePreferences.dateMarginTop = location[1]
                }
            })
        } else {
            setBorder(findViewById(R.id.ambientdisplay_date_RL), 0)
            DraggableUtils.makeDraggable(findViewById<RelativeLayout>(R.id.ambientdisplay_date_RL), Draggable.STICKY.NONE, true, null)
            findViewById<RelativeLayout>(R.id.ambientdisplay_date_RL).setOnTouchListener(null)
            snackbar.dismiss()
        }
    }

    /**
     * Same flow for the weather row, which is a LinearLayout, so the lookups use that type.
     */
    private fun makeWeatherDraggable(draggable: Boolean) {
        if (draggable) {
            setBorder(findViewById(R.id.ambientdisplay_weather_RL), 1)
            DraggableUtils.makeDraggable(findViewById<LinearLayout>(R.id.ambientdisplay_weather_RL), Draggable.STICKY.NONE, true, object : DraggableListener {
                override fun onPositionChanged(view: View) {
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    currentModulePreferences.weatherMarginLeft = location[0]
                    currentModulePreferences.weatherMarginTop = location[1]
                }
            })
        } else {
            setBorder(findViewById(R.id.ambientdisplay_weather_RL), 0)
            DraggableUtils.makeDraggable(findViewById<LinearLayout>(R.id.ambientdisplay_weather_RL), Draggable.STICKY.NONE, true, null)
            findViewById<LinearLayout>(R.id.ambientdisplay_weather_RL).setOnTouchListener(null)
            snackbar.dismiss()
        }
    }

    /**
     * Same flow for the notification box; positions go to notificationsMarginLeft and
     * notificationsMarginTop.
     */
    private fun makeNotificationsDraggable(draggable: Boolean) {
        if (draggable) {
            setBorder(findViewById(R.id.ambientdisplay_notification_RL), 1)
            DraggableUtils.makeDraggable(findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL), Draggable.STICKY.NONE, true, object : DraggableListener {
                override fun onPositionChanged(view: View) {
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    currentModulePreferences.notificationsMarginLeft = location[0]
                    currentModulePreferences.notificationsMarginTop = location[1]
                }
            })
        } else {
            setBorder(findViewById(R.id.ambientdisplay_notification_RL), 0)
            DraggableUtils.makeDraggable(findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL), Draggable.STICKY.NONE, true, null)
            findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL).setOnTouchListener(null)
            snackbar.dismiss()
        }
    }

    /**
     * Same flow for the battery text, which is a TextView, so the outline is drawn directly behind
     * the text.
     */
    private fun makeBatteryDraggable(draggable: Boolean) {
        if (draggable) {
            setBorder(findViewById(R.id.ambientdisplay_battery_textview), 1)
            DraggableUtils.makeDraggable(findViewById<TextView>(R.id.ambientdisplay_battery_textview), Draggable.STICKY.NONE, true, object : DraggableListener {
                override fun onPositionChanged(view: View) {
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    currentModulePreferences.batteryMarginLeft = location[0]
                    currentModulePreferences.batteryMarginTop = location[1]
                }
            })


        } else {
            setBorder(findViewById(R.id.ambientdisplay_battery_textview), 0)
            DraggableUtils.makeDraggable(findViewById<TextView>(R.id.ambientdisplay_battery_textview), Draggable.STICKY.NONE, true, null)
            findViewById<TextView>(R.id.ambientdisplay_battery_textview).setOnTouchListener(null)
            snackbar.dismiss()
        }
    }


    /**
     * Maps each element to its settings page index: notifications 1, clock and date 2, weather 4,
     * battery 5. Each handler returns false, which reports the long click as not consumed.
     */
    private fun setOnLongClickListener() {
        findViewById<RelativeLayout>(R.id.ambientdisplay_clock_RL).setOnLongClickListener {
            showMenu(findViewById(R.id.ambientdisplay_clock_RL), 2)
            false
        }

        findViewById<RelativeLayout>(R.id.ambientdisplay_date_RL).setOnLongClickListener {
            showMenu(findViewById(R.id.ambientdisplay_date_RL), 2)
            false
        }

        findViewById<LinearLayout>(R.id.ambientdisplay_weather_RL).setOnLongClickListener {
            showMenu(findViewById(R.id.ambientdisplay_weather_RL), 4)
            false
        }

        findViewById<RelativeLayout>(R.id.ambientdisplay_notification_RL).setOnLongClickListener {
            showMenu(findViewById(R.id.ambientdisplay_notification_RL), 1)
            false
        }

        findViewById<TextView>(R.id.ambientdisplay_battery_textview).setOnLongClickListener {
            showMenu(findViewById(R.id.ambientdisplay_battery_textview), 5)
            false
        }
    }


    /**
     * Fetches the current weather for the saved city through OpenWeatherMapHelper and fills the
     * weather text and icon from the asynchronous callback. Every previewMode run sends a new
     * request, so each setter that calls previewMode refetches the weather.
     */
    private fun previewWeather() {
        if (currentModulePreferences.weatherEnabled) {

            val apiKey = currentModulePreferences.openWeatherAPIKey
            try {
                // Building and configuring the helper sits in the outer try, so an exception
                // raised there shows the failure toast and is logged instead of crashing.
                val helper = OpenWeatherMapHelper(apiKey)
                // Set units and language to system settings
                if (currentModulePreferences.weatherUnitsShouldUseFahrenheit) {
                    helper.setUnits(Units.IMPERIAL)
                } else {
                    helper.setUnits(Units.METRIC)
                }
                // Uses the device's language code; if the helper throws for it, English is used
                // instead.
                try {
                    helper.setLang(Locale.getDefault().language)
                } catch (e: Exception) {
                    helper.setLang(Lang.ENGLISH)
                }

                // fetch weather
                helper.getCurrentWeatherByCityName(
                        currentModulePreferences.openWeatherCity,
                        object : CurrentWeatherCallback {
                            // weatherAppearance picks what is shown: 0 shows text and icon, 1
                            // shows text only, 2 shows the icon only, and any other value hides
                            // both.
                            override fun onSuccess(currentWeather: CurrentWeather?) {
                                if (currentModulePreferences.weatherAppearance == 0 || currentModulePreferences.weatherAppearance == 1) {
                                    findViewById<TextView>(R.id.weather_text).visibility = View.VISIBLE
                                    currentWeather?.let {
                                        // The temperatures are truncated with toInt, so 21.6
                                        // becomes 21 and -0.4 becomes 0. A description of "light
                                        // rain", temp 21.6, max 23.2 and min 19.9 renders "light
                                        // rain  21°" with "23°/19°" on the next line.
                                        findViewById<TextView>(R.id.weather_text).text = String.format("%s  %s°\n%s°/%s°", currentWeather.weather?.get(0)?.description, "" + currentWeather.main?.temp?.toInt(), "" + currentWeather.main?.tempMax?.toInt(), "" + currentWeather.main?.tempMin?.toInt())
                                    }
                                } else {
                                    findViewById<TextView>(R.id.weather_text).visibility = View.GONE
                                }

                                if (currentModulePreferences.weatherAppearance == 0 || currentModulePreferences.weatherAppearance == 2) {
                                    findViewById<ImageView>(R.id.weather_image).visibility = View.VISIBLE
                                    // The icon address is built from the icon code of the first
                                    // weather entry, at the @2x size.
                                    val image =
                                            "https://openweathermap.org/img/wn/" +
                                                    currentWeather?.weather?.get(0)?.icon + "@2x.png"

                                    // setImage only starts a thread, so this catch sees errors
                                    // raised while starting it; download and decode errors are
                                    // logged inside setImage.
                                    try {
                                        setImage(findViewById(R.id.
                                        weather_image), image)
                                    } catch (e: Exception) {
                                        Log.out(applicationContext, "AmbientDisplayDesignerActivity();previewWeather();onSuccess()", "cometin_ambientdisplay", e.toString(), true)
                                    }
                                } else {
                                    findViewById<ImageView>(R.id.weather_image).visibility = View.GONE
                                }
                            }

                            // Any failure hides both weather views and shows a toast; the message
                            // is logged only when a throwable is supplied.
                            override fun onFailure(throwable: Throwable?) {
                                Toast.makeText(applicationContext, applicationContext.resources.getString(R.string.failure_retrieving_weather), Toast.LENGTH_SHORT).show()
                                findViewById<ImageView>(R.id.weather_image).visibility = View.GONE
                                findViewById<TextView>(R.id.weather_text).visibility = View.GONE
                                if (throwable != null) {
                                    Log.out(applicationContext, "AmbientDisplayDesignerActivity:previewWeather()", "cometin_ambientdisplay", throwable.message.toString(), true)
                                }
                            }
                        })
            } catch (e: Exception) {
                Toast.makeText(applicationContext, applicationContext.resources.getString(R.string.failure_retrieving_weather), Toast.LENGTH_SHORT).show()
                Log.out(applicationContext, "AmbientDisplayDesignerActivity:previewWeather()", "cometin_ambientdisplay", e.message.toString(), true)
            }
        } else {
            // With weather disabled no request is made and both views are hidden.
            findViewById<ImageView>(R.id.weather_image).visibility = View.GONE
            findViewById<TextView>(R.id.weather_text).visibility = View.GONE
        }
    }


    /**
     * Downloads an image on a new thread for each call and posts the bitmap to the view on the UI
     * thread. Network access on the main thread would throw NetworkOnMainThreadException, and
     * views may only be touched on the UI thread. use closes the stream after decoding; if
     * decodeStream returns null, the image view is cleared.
     */
    private fun setImage(imageView: ImageView, drawable: String) {
        // Load the image off the main thread and show it on the UI thread
        object : Thread() {
            override fun run() {
                try {
                    val bitmap = URL(drawable).openStream().use { BitmapFactory.decodeStream(it) }
                    runOnUiThread { imageView.setImageBitmap(bitmap) }
                } catch (e: Exception) {
                    Log.out(applicationContext, "AmbientDisplayDesignerActivity;setImage()", "cometin_ambientdisplay", e.toString(), true)
                }
            }
        }.start()
    }


    /**
     * The TabLayout's first child is the strip that holds the tab views. Each tab gets a 40 px
     * right margin, and requestLayout makes the new margin take effect.
     */
    private fun setTabLayoutView() {
        for (i in 0 until findViewById<TabLayout>(R.id.ambient_designer_TL).tabCount) {
            val tab = (findViewById<TabLayout>(R.id.ambient_designer_TL).getChildAt(0) as ViewGroup).getChildAt(i)
            val layoutParams = tab.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(0, 0, 40, 0)
            tab.requestLayout()
        }
    }

    /**
     * Bottom padding becomes the starting padding plus the bottom system-window inset, which keeps
     * the panel above the navigation bar.
     */
    private fun setInsets() {
        findViewById<RelativeLayout>(R.id.ambient_designer_root_RL).doOnApplyWindowInsets { view, insets, padding ->
            view.updatePadding(bottom = padding.bottom + insets.systemWindowInsetBottom)
        }
    }

    /**
     * Binds the settings pages to the pager and tab row, and wires page 6 and the FAB to switch
     * between editing the preview and showing the panel.
     */
    private fun setupViewPager() {
        val viewPager: ViewPager = findViewById(R.id.ambient_designer_VP)
        val tabLayout: TabLayout = findViewById(R.id.ambient_designer_TL)

        val adapter = AmbientDesignerPagerAdapter(supportFragmentManager, applicationContext)
        // Keeps up to six pages on each side of the current one alive, so switching tabs does not
        // recreate their fragments.
        viewPager.offscreenPageLimit = 6
        viewPager.adapter = adapter
        // 16 px gap between pages, filled with the viewpager_margin drawable.
        viewPager.pageMargin = 16
        viewPager.setPageMarginDrawable(R.drawable.viewpager_margin)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Page 6 is the editing section: selecting it closes the panel, rerenders the
                // preview and shows the FAB as the way back.
                if (position == 6) {
                    // Section for editing, hide slideup, preview the configuration and change the fab to a shortcut back to the settings panel
                    slideUp.hide()
                    previewMode()
                    findViewById<ExtendedFloatingActionButton>(R.id.ambient_designer_customize_fab).show()
                }
            }

            override fun onPageScrollStateChanged(position: Int) {

            }
        })


        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(viewPager)

        // The FAB leaves move mode on every element, reopens the panel and returns to the first
        // page.
        findViewById<ExtendedFloatingActionButton>(R.id.ambient_designer_customize_fab).setOnClickListener {
            removeAllDraggableViews()
            slideUp.show()
            viewPager.currentItem = 0
        }
    }


    /**
     * Turns move mode off on all five elements; each call also dismisses the hint, so the snackbar
     * always ends up dismissed.
     */
    fun removeAllDraggableViews() {
        makeClockDraggable(false)
        makeDateDraggable(false)
        makeWeatherDraggable(false)
        makeNotificationsDraggable(false)
        makeBatteryDraggable(false)
    }

    /**
     * Builds the slide-up panel in the shown state, opening from the bottom with gestures enabled.
     */
    private fun setSlider() {
        val mSlideView = findViewById<View>(R.id.ambient_designer_RL)

        // 50 px minimum height for the panel view.
        findViewById<View>(R.id.ambient_designer_RL).minimumHeight = 50
        slideUp = SlideUpBuilder(mSlideView)
                .withStartGravity(Gravity.BOTTOM)
                .withLoggingEnabled(false)
                .withGesturesEnabled(true)
                .withStartState(SlideUp.State.SHOWED)
                .withListeners(object : SlideUp.Listener.Events() {
                    override fun onSlide(percent: Float) {}
                    override fun onVisibilityChanged(visibility: Int) {
                        // The FAB is shown only when the panel is GONE and hidden whenever it
                        // becomes visible, so the FAB and the panel never appear together through
                        // this listener.
                        if (visibility == View.GONE) {
                            findViewById<ExtendedFloatingActionButton>(R.id.ambient_designer_customize_fab).show()
                        } else {
                            findViewById<ExtendedFloatingActionButton>(R.id.ambient_designer_customize_fab).hide()
                        }
                    }

                })
                .build()
    }

    /**
     * Plays the chosen Lottie animation once over the preview and hides the view when it ends.
     */
    private fun previewAnimation() {
        findViewById<LottieAnimationView>(R.id.ambient_lottieview).visibility = View.VISIBLE
        try {
            // If the stored animation file cannot be loaded, the exception is logged and
            // future-ripple.json is loaded instead.
            findViewById<LottieAnimationView>(R.id.ambient_lottieview).setAnimation(currentModulePreferences.animationFile)
        } catch (e: Exception) {
            // If animationfile isn't found, load the default one instead (future-ripple).
            Log.out(applicationContext, "playAnimation()", "cometin_ambientdisplay", "Animation " + currentModulePreferences.animationFile + " not found. Switching to future ripple...", false)
            findViewById<LottieAnimationView>(R.id.ambient_lottieview).setAnimation("future-ripple.json")
        }

        // Listeners are removed before one is added, so repeated previewMode calls do not stack
        // duplicate listeners on the same view.
        findViewById<LottieAnimationView>(R.id.ambient_lottieview).removeAllAnimatorListeners()
        findViewById<LottieAnimationView>(R.id.ambient_lottieview).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                findViewById<LottieAnimationView>(R.id.ambient_lottieview).visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                // Hidden once playback ends, so each rerender shows the animation only briefly.
                findViewById<LottieAnimationView>(R.id.ambient_lottieview).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        findViewById<LottieAnimationView>(R.id.ambient_lottieview).playAnimation()
    }

    /**
     * Clears the gallery, then asks for six icons of this app; when
     * showPreviousNotificationGallery is off, addAppIconGallery adds nothing and the gallery stays
     * empty.
     */
    private fun previewPreviousNotification() {
        val ambientdisplay_app_icon_gallery = findViewById<LinearLayout>(R.id.ambientdisplay_app_icon_gallery)
        if (ambientdisplay_app_icon_gallery.childCount > 0) {
            ambientdisplay_app_icon_gallery.removeAllViews()
        }
        var i = 1
        while (i <= 6) {
            addAppIconGallery(applicationContext.packageName.toString())
            i++
        }
    }

    private fun previewClockDate() {
        previewClock()
        previewDate()
    }

    /**
     * setTextSize(float) takes scaled pixels, while setCoordinators uses the same dateStyleSize as
     * pixels for the box. The date is formatted with the default locale, and a style other than
     * short, full or none leaves the visibility as it was.
     */
    private fun previewDate() {
        findViewById<TextView>(R.id.ambientdisplay_date).textSize = currentModulePreferences.dateStyleSize.toFloat()
        findViewById<TextView>(R.id.ambientdisplay_date).setTextColor(currentModulePreferences.dateColor)
        when (currentModulePreferences.dateStyle) {
            "short" -> {
                findViewById<TextView>(R.id.ambientdisplay_date).visibility = View.VISIBLE
                findViewById<TextView>(R.id.ambientdisplay_date).text = DateFormat.getDateInstance(DateFormat.SHORT).format(Date())
            }
            "full" -> {
                findViewById<TextView>(R.id.ambientdisplay_date).visibility = View.VISIBLE
                findViewById<TextView>(R.id.ambientdisplay_date).text = DateFormat.getDateInstance(DateFormat.FULL).format(Date())
            }
            "none" -> {
                findViewById<TextView>(R.id.ambientdisplay_date).visibility = View.GONE
            }
        }
    }

    /**
     * The four named styles set the text clock and return early. Any other style whose lowercase
     * form contains "analog" switches to the analog Clock view, themed through TimeHelper, with
     * every part tinted clockColor. A style that matches neither leaves both views as they were.
     */
    private fun previewClock() {
        val t = TimeHelper()
        // clockStyleSize is the text size in scaled pixels here and the box size in pixels in
        // setCoordinators.
        findViewById<TextView>(R.id.ambientdisplay_clock).textSize = currentModulePreferences.clockStyleSize.toFloat()
        findViewById<TextView>(R.id.ambientdisplay_clock).setTextColor(currentModulePreferences.clockColor)
        when (currentModulePreferences.clockStyle) {
            "none" -> {
                findViewById<TextView>(R.id.ambientdisplay_clock).text = ""
                findViewById<TextView>(R.id.ambientdisplay_clock).visibility = View.GONE
                findViewById<Clock>(R.id.ambientdisplay_analog_clock).visibility = View.GONE
                return
            }
            "bold" -> {
                findViewById<TextView>(R.id.ambientdisplay_clock).visibility = View.VISIBLE
                findViewById<Clock>(R.id.ambientdisplay_analog_clock).visibility = View.GONE
                findViewById<TextView>(R.id.ambientdisplay_clock).text = applicationContext.getString(R.string.bold_clock, t.getHours(applicationContext), t.getMinutes())
                findViewById<TextView>(R.id.ambientdisplay_clock).setTypeface(null, Typeface.BOLD)
                findViewById<TextView>(R.id.ambientdisplay_clock).textAlignment = View.TEXT_ALIGNMENT_CENTER
                return
            }
            "digital" -> {
                findViewById<TextView>(R.id.ambientdisplay_clock).visibility = View.VISIBLE
                findViewById<Clock>(R.id.ambientdisplay_analog_clock).visibility = View.GONE
                findViewById<TextView>(R.id.ambientdisplay_clock).text = applicationContext.getString(R.string.digital_clock, t.getHours(applicationContext), t.getMinutes())
                findViewById<TextView>(R.id.ambientdisplay_clock).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.ambientdisplay_clock).textAlignment = View.TEXT_ALIGNMENT_CENTER
                return
            }
            "text" -> {
                findViewById<TextView>(R.id.ambientdisplay_clock).visibility = View.VISIBLE
                findViewById<Clock>(R.id.ambientdisplay_analog_clock).visibility = View.GONE
                findViewById<TextView>(R.id.ambientdisplay_clock).text = applicationContext.getString(R.string.text_clock, t.getHoursText(applicationContext), t.getTenthMinutesText(applicationContext), t.getMinutesText(applicationContext))
                findViewById<TextView>(R.id.ambientdisplay_clock).setTypeface(null, Typeface.NORMAL)
                findViewById<TextView>(R.id.ambientdisplay_clock).textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                return
            }
        }
        // Matching is case-insensitive with the default locale: a style such as "Analog_Minimal"
        // is lowercased to "analog_minimal", which contains "analog" and takes this branch.
        if (currentModulePreferences.clockStyle!!.lowercase(Locale.getDefault()).contains("analog")) {
            findViewById<TextView>(R.id.ambientdisplay_clock).visibility = View.GONE
            findViewById<Clock>(R.id.ambientdisplay_analog_clock).visibility = View.VISIBLE
            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setTheme(t.getAnalogClockStyle(applicationContext))

            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setBorderColor(currentModulePreferences.clockColor)

            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setDegreesColor(currentModulePreferences.clockColor)

            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setCenterInnerColor(currentModulePreferences.clockColor)
            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setCenterOuterColor(currentModulePreferences.clockColor)

            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setHoursNeedleColor(currentModulePreferences.clockColor)
            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setHoursProgressColor(currentModulePreferences.clockColor)
            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setHoursValuesColor(currentModulePreferences.clockColor)

            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setMinutesNeedleColor(currentModulePreferences.clockColor)
            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setMinutesProgressColor(currentModulePreferences.clockColor)

            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setSecondsNeedleColor(currentModulePreferences.clockColor)
            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setSecondsProgressColor(currentModulePreferences.clockColor)

            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setClockBackground(currentModulePreferences.clockColor)

            // Installs an empty listener, so the clock's callbacks do nothing here.
            findViewById<Clock>(R.id.ambientdisplay_analog_clock).setClockListener { }
        }
    }

    /**
     * Full rerender from the current preferences. Coordinates are applied first, then the
     * animation, clock and date, weather request, battery, gesture hints, sample notification and
     * icon gallery.
     */
    fun previewMode() {
        setCoordinators()
        previewAnimation()
        previewClockDate()
        previewWeather()
        previewBattery()
        previewGestureListener()
        showTestNotification()
        previewPreviousNotification()
    }

    /**
     * Adds one 100 by 100 px icon with 5 px margins to the gallery; if the package lookup throws,
     * the icon is skipped and the failure logged.
     */
    private fun addAppIconGallery(packagename: CharSequence) {
        if (currentModulePreferences.showPreviousNotificationGallery) {
            val iv = ImageView(this)
            try {
                val d: Drawable = packageManager.getApplicationIcon(packagename.toString())
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(5, 5, 5, 5)
                params.width = 100
                params.height = 100
                iv.layoutParams = params
                iv.setImageDrawable(d)
                findViewById<LinearLayout>(R.id.ambientdisplay_app_icon_gallery).addView(iv)
            } catch (nnfe: Exception) {
                Log.out(applicationContext, "AmbientDisplayDesignerActivity;addAppIconGallery()", "cometin_ambientdisplay", "Packagename not found (icon) catch: $nnfe", false)
            }
        }
    }
    /**
     * The public setters below are called from the settings pages. Each stores one value in
     * currentModulePreferences and then rerenders the whole preview.
     */
    fun setAnimation(animation: String) {
        currentModulePreferences.animationFile = animation
        previewMode()
    }

    fun setClock(clock_style: String) {
        currentModulePreferences.clockStyle = clock_style
        previewMode()
    }

    fun setDate(clock_style: String) {
        currentModulePreferences.dateStyle = clock_style
        previewMode()
    }


    /**
     * Creates the shared preferences object from the application context.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
    }

    fun setClockSize(size: Int) {
        currentModulePreferences.clockStyleSize = size
        previewMode()
    }

    fun setDateSize(size: Int) {
        currentModulePreferences.dateStyleSize = size
        previewMode()
    }

    /**
     * Colour changes only rerender the clock and date, the only previews that read the colours, so
     * they skip the weather request and the animation replay.
     */
    fun setClockColor(color: Int) {
        currentModulePreferences.clockColor = color
        previewClockDate()
    }

    fun setDateColor(color: Int) {
        currentModulePreferences.dateColor = color
        previewClockDate()
    }

    fun setNotification(show: Boolean) {
        currentModulePreferences.showNotifications = show
        previewMode()
    }

    fun setNotificationContent(show: Boolean) {
        currentModulePreferences.showNotificationContent = show
        previewMode()
    }

    fun setNotificationIcon(show: Boolean) {
        currentModulePreferences.showNotificationIcon = show
        previewMode()
    }

    fun setNotificationTime(show: Boolean) {
        currentModulePreferences.showNotificationTime = show
        previewMode()
    }

    fun setWeather(enabled: Boolean) {
        currentModulePreferences.weatherEnabled = enabled
        previewMode()
    }

    fun setBattery(enabled: Boolean) {
        currentModulePreferences.batteryEnabled = enabled
        previewMode()
    }

    fun setShowPreviousNotifications(show: Boolean) {
        currentModulePreferences.showPreviousNotificationGallery = show
        previewMode()
    }

    /**
     * No preview method here reads changeScreenTimeout or screenTimeout; the rerender simply
     * follows the same pattern as the other setters.
     */
    fun setChangeScreenTimeout(enabled: Boolean) {
        currentModulePreferences.changeScreenTimeout = enabled
        previewMode()
    }

    fun setScreenTimeout(screentimeout: Long) {
        currentModulePreferences.screenTimeout = screentimeout
        previewMode()
    }

    /**
     * Fills the sample notification with this app's own icon and label. The time, text and icon
     * are each shown or hidden by their own preference.
     */
    private fun showTestNotification() {
        if (currentModulePreferences.showNotifications) {

            val t = TimeHelper()
            // The lookups use this app's own package name, so they resolve to an installed
            // package.
            val appIcon = packageManager.getApplicationIcon(applicationContext.packageName.toString())
            // This local shadows the activity's packageManager property and points at the
            // application context's manager.
            val packageManager = applicationContext.packageManager
            val appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(this.packageName.toString(), PackageManager.GET_META_DATA))

            // Set time
            if (currentModulePreferences.showNotificationTime) {
                // Time text comes from TimeHelper's conversion of the current time in
                // milliseconds.
                findViewById<TextView>(R.id.ambient_time).text = t.getTimeFromLong(System.currentTimeMillis())
                findViewById<TextView>(R.id.ambient_time).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.ambient_time).text = ""
                findViewById<TextView>(R.id.ambient_time).visibility = View.GONE
            }

            findViewById<TextView>(R.id.ambient_appname).text = appName

            if (currentModulePreferences.showNotificationContent) {
                findViewById<TextView>(R.id.ambient_tickertext).text = getString(R.string.test_notification)
                findViewById<TextView>(R.id.ambient_tickertext).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.ambient_tickertext).text = ""
                findViewById<TextView>(R.id.ambient_tickertext).visibility = View.GONE
            }

            if (currentModulePreferences.showNotificationIcon) {
                findViewById<ImageView>(R.id.ambient_notificationicon).setImageDrawable(appIcon)
                findViewById<ImageView>(R.id.ambient_notificationicon).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ambient_notificationicon).setImageDrawable(null)
                findViewById<ImageView>(R.id.ambient_notificationicon).visibility = View.GONE
            }

        } else {
            // With notifications off, the texts and icon are cleared, but their visibility is not
            // changed.
            findViewById<TextView>(R.id.ambient_tickertext).text = ""
            findViewById<ImageView>(R.id.ambient_notificationicon).setImageDrawable(null)
            findViewById<TextView>(R.id.ambient_appname).text = ""
            findViewById<TextView>(R.id.ambient_time).text = ""
        }
    }
}
