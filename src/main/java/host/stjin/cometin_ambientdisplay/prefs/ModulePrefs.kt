/*
 * Keeps the module's settings (animation, clock and date styles, positions, sizes, colors, gesture
 * numbers, notification, weather and battery toggles) as typed properties over one private
 * SharedPreferences file. Each getter reads its key live and falls back to a fixed default when
 * the key is absent, so a fresh install works with no setup step. Each setter writes one key with
 * apply(), which updates the in-memory copy at once and saves to disk later, so a read right after
 * a write in the same process sees the new value. Instances share state only through that file, so
 * several can exist side by side.
 */
package host.stjin.cometin_ambientdisplay.prefs

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * Module settings storage.
 */
class ModulePrefs(context: Context) {
    /**
     * Every property reads and writes this one file by name, so other code opening the same name
     * sees the same values; changing the name would leave all earlier values behind.
     */
    private val ambientDisplayPrefs: SharedPreferences =
        context.getSharedPreferences("cometin_ambientdisplay", Context.MODE_PRIVATE)

    /**
     * Returns future-ripple.json until something is saved; the stored name is not checked against
     * the assets that exist.
     */
    var animationFile: String
        get() = ambientDisplayPrefs.getString("animation-asset-file", "future-ripple.json")
        set(value) = ambientDisplayPrefs.edit().putString("animation-asset-file", value).apply()

    var clockStyle: String
        get() = ambientDisplayPrefs.getString("clock-style", "bold")
        set(value) = ambientDisplayPrefs.edit().putString("clock-style", value).apply()

    var dateStyle: String
        get() = ambientDisplayPrefs.getString("date-style", "short")
        set(value) = ambientDisplayPrefs.edit().putString("date-style", value).apply()

    var showNotifications: Boolean
        get() = ambientDisplayPrefs.getBoolean("show_notifications", true)
        set(value) = ambientDisplayPrefs.edit().putBoolean("show_notifications", value).apply()

    var showNotificationTime: Boolean
        get() = ambientDisplayPrefs.getBoolean("show_notification_time", true)
        set(value) = ambientDisplayPrefs.edit().putBoolean("show_notification_time", value).apply()

    var showNotificationContent: Boolean
        get() = ambientDisplayPrefs.getBoolean("show_notification_content", true)
        set(value) = ambientDisplayPrefs.edit().putBoolean("show_notification_content", value).apply()

    var showNotificationIcon: Boolean
        get() = ambientDisplayPrefs.getBoolean("show_notification_icon", true)
        set(value) = ambientDisplayPrefs.edit().putBoolean("show_notification_icon", value).apply()

    /**
     * The key spelling is part of the stored data: this key and date-margin-Left use a capital L,
     * and changing either would make the getter fall back to 257 and drop the user's value.
     */
    var clockMarginLeft: Int
        get() = ambientDisplayPrefs.getInt("clock-margin-Left", 257)
        set(value) = ambientDisplayPrefs.edit().putInt("clock-margin-Left", value).apply()

    var clockMarginTop: Int
        get() = ambientDisplayPrefs.getInt("clock-margin-top", 47)
        set(value) = ambientDisplayPrefs.edit().putInt("clock-margin-top", value).apply()

    /**
     * The date defaults match the clock's (257 left, 47 top), so until one of them is moved both
     * start at the same offset.
     */
    var dateMarginLeft: Int
        get() = ambientDisplayPrefs.getInt("date-margin-Left", 257)
        set(value) = ambientDisplayPrefs.edit().putInt("date-margin-Left", value).apply()

    var dateMarginTop: Int
        get() = ambientDisplayPrefs.getInt("date-margin-top", 47)
        set(value) = ambientDisplayPrefs.edit().putInt("date-margin-top", value).apply()

    /**
     * Sizes default to 400 for the clock and 100 for the date; nothing here bounds them, so zero
     * or negative values pass through unchanged.
     */
    var clockStyleSize: Int
        get() = ambientDisplayPrefs.getInt("clock-style-size", 400)
        set(value) = ambientDisplayPrefs.edit().putInt("clock-style-size", value).apply()

    var dateStyleSize: Int
        get() = ambientDisplayPrefs.getInt("date-style-size", 100)
        set(value) = ambientDisplayPrefs.edit().putInt("date-style-size", value).apply()

    /**
     * A missing key yields a new empty HashSet; the set returned by getStringSet should be treated
     * as read-only, since Android does not guarantee that edits made to it are saved.
     */
    var blacklistedApps: Set<String>
        get() = ambientDisplayPrefs.getStringSet("blacklisted_apps", HashSet<String>())
        set(value) {
            // Removing the key first means the following put always stores an entry, even when
            // value is the same set instance the getter returned; the two edits are applied in
            // this order.
            ambientDisplayPrefs.edit().remove("blacklisted_apps").apply()
            ambientDisplayPrefs.edit().putStringSet("blacklisted_apps", value).apply()
        }

    var showGestureOnAD: Boolean
        get() = ambientDisplayPrefs.getBoolean("show_gesture_text", true)
        set(value) = ambientDisplayPrefs.edit().putBoolean("show_gesture_text", value).apply()

    /**
     * Gestures are stored as plain integers whose meaning is decided by the code that reads them;
     * single tap defaults to 1 and every other gesture to 0.
     */
    var singleTapGesture: Int
        get() = ambientDisplayPrefs.getInt("single_tap_gesture", 1)
        set(value) = ambientDisplayPrefs.edit().putInt("single_tap_gesture", value).apply()

    var doubleTapGesture: Int
        get() = ambientDisplayPrefs.getInt("double_tap_gesture", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("double_tap_gesture", value).apply()

    var swipeUpGesture: Int
        get() = ambientDisplayPrefs.getInt("swipe_up_gesture", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("swipe_up_gesture", value).apply()

    var swipeLeftGesture: Int
        get() = ambientDisplayPrefs.getInt("swipe_left_gesture", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("swipe_left_gesture", value).apply()

    var swipeRightGesture: Int
        get() = ambientDisplayPrefs.getInt("swipe_right_gesture", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("swipe_right_gesture", value).apply()

    var swipeDownGesture: Int
        get() = ambientDisplayPrefs.getInt("swipe_down_gesture", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("swipe_down_gesture", value).apply()

    var airGesture: Int
        get() = ambientDisplayPrefs.getInt("air_towards_gesture", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("air_towards_gesture", value).apply()

    var fingerprintTouchGesture: Int
        get() = ambientDisplayPrefs.getInt("fingerprint_touch_gesture", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("fingerprint_touch_gesture", value).apply()

    /**
     * Defaults to 5000. SettingsManager.SystemSettings.putScreenTimeout takes an Int, so a caller
     * forwarding this Long has to convert it, and values above Int.MAX_VALUE would not survive
     * that conversion.
     */
    var screenTimeout: Long
        get() = ambientDisplayPrefs.getLong("screen_timeout", 5000L)
        set(value) = ambientDisplayPrefs.edit().putLong("screen_timeout", value).apply()

    /**
     * This toggle and the ones after it through changeScreenTimeout default to false, so each
     * stays off until it is set explicitly.
     */
    var AODEnabled: Boolean
        get() = ambientDisplayPrefs.getBoolean("aod_enabled", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("aod_enabled", value).apply()

    var waveToWake: Boolean
        get() = ambientDisplayPrefs.getBoolean("wave_to_wake", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("wave_to_wake", value).apply()

    var wakeOnLift: Boolean
        get() = ambientDisplayPrefs.getBoolean("wake_on_lift", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("wake_on_lift", value).apply()

    var wakeForNewNotification: Boolean
        get() = ambientDisplayPrefs.getBoolean("wake_new_notification", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("wake_new_notification", value).apply()

    var amoledBurnInPrevention: Boolean
        get() = ambientDisplayPrefs.getBoolean("amoled_burn_in_prevention", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("amoled_burn_in_prevention", value).apply()

    var showPreviousNotificationGallery: Boolean
        get() = ambientDisplayPrefs.getBoolean("show_previous_notification_icons", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("show_previous_notification_icons", value).apply()

    var changeScreenTimeout: Boolean
        get() = ambientDisplayPrefs.getBoolean("change_screen_timeout", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("change_screen_timeout", value).apply()

    /**
     * Until a key is stored, the getter returns the placeholder text rather than nothing. Any
     * non-empty value, whitespace included, is stored exactly as given.
     */
    var openWeatherAPIKey: String
        get() = ambientDisplayPrefs.getString("open_weather_api_key", "YOUR_OPENWEATHER_API_KEY")
        set(value) {
            // An empty key removes the stored one so the default applies again
            if (value != "") {
                ambientDisplayPrefs.edit().putString("open_weather_api_key", value).apply()
            } else {
                ambientDisplayPrefs.edit().remove("open_weather_api_key").apply()
            }
        }

    /**
     * The city is stored as free text with no validation; it reads New York until changed.
     */
    var openWeatherCity: String
        get() = ambientDisplayPrefs.getString("open_weather_city", "New York")
        set(value) = ambientDisplayPrefs.edit().putString("open_weather_city", value).apply()

    var weatherUnitsShouldUseFahrenheit: Boolean
        get() = ambientDisplayPrefs.getBoolean("open_weather_use_fahrenheit", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("open_weather_use_fahrenheit", value).apply()

    var weatherEnabled: Boolean
        get() = ambientDisplayPrefs.getBoolean("show_weather", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("show_weather", value).apply()

    /**
     * Stored as a bare integer defaulting to 0; its meaning lies with the code that reads it.
     */
    var weatherAppearance: Int
        get() = ambientDisplayPrefs.getInt("weather_appearance", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("weather_appearance", value).apply()

    /**
     * Weather offsets default to 0, unlike notifications (150 left, 500 top) and battery (200
     * left, 600 top), so weather starts at the top-left corner until moved.
     */
    var weatherMarginLeft: Int
        get() = ambientDisplayPrefs.getInt("weather-margin-left", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("weather-margin-left", value).apply()

    var weatherMarginTop: Int
        get() = ambientDisplayPrefs.getInt("weather-margin-top", 0)
        set(value) = ambientDisplayPrefs.edit().putInt("weather-margin-top", value).apply()

    var notificationsMarginTop: Int
        get() = ambientDisplayPrefs.getInt("notifications-margin-top", 500)
        set(value) = ambientDisplayPrefs.edit().putInt("notifications-margin-top", value).apply()

    var notificationsMarginLeft: Int
        get() = ambientDisplayPrefs.getInt("notifications-margin-left", 150)
        set(value) = ambientDisplayPrefs.edit().putInt("notifications-margin-left", value).apply()

    var batteryMarginTop: Int
        get() = ambientDisplayPrefs.getInt("battery-margin-top", 600)
        set(value) = ambientDisplayPrefs.edit().putInt("battery-margin-top", value).apply()

    var batteryMarginLeft: Int
        get() = ambientDisplayPrefs.getInt("battery-margin-left", 200)
        set(value) = ambientDisplayPrefs.edit().putInt("battery-margin-left", value).apply()

    /**
     * Colors are packed ARGB ints in the android.graphics.Color format and default to opaque
     * white; any int is accepted without a range check.
     */
    var clockColor: Int
        get() = ambientDisplayPrefs.getInt("clock-color", Color.WHITE)
        set(value) = ambientDisplayPrefs.edit().putInt("clock-color", value).apply()

    var dateColor: Int
        get() = ambientDisplayPrefs.getInt("date-color", Color.WHITE)
        set(value) = ambientDisplayPrefs.edit().putInt("date-color", value).apply()

    /**
     * Starts false and is never reset by this class; only an explicit set changes it.
     */
    var sawIntro: Boolean
        get() = ambientDisplayPrefs.getBoolean("saw-ambient-designer-introduction", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("saw-ambient-designer-introduction", value).apply()

    /**
     * Like the other feature toggles, battery display stays off until it is enabled.
     */
    var batteryEnabled: Boolean
        get() = ambientDisplayPrefs.getBoolean("show_battery", false)
        set(value) = ambientDisplayPrefs.edit().putBoolean("show_battery", value).apply()
}
