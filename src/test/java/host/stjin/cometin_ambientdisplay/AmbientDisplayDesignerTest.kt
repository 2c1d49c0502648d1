/*
 * Exercises the ambient display designer and the display it configures, under a fixed screen size
 * so positions and sizes are repeatable. Each test opens the designer with Robolectric, closes any
 * dialog it shows while keeping that dialog's text, and then drives pages, switches, long-press
 * menus and touches. The values saved to `ModulePrefs` are checked directly, and two tests then
 * start `AmbientDisplayActivity` to see that the display shows them. The `designer` field is set
 * only by `openDesigner`, so `view` and the helpers built on it need that call first.
 */
package host.stjin.cometin_ambientdisplay

import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import com.arbelkilani.clock.Clock
import com.tomer.fadingtextview.FadingTextView
import host.stjin.cometin.AppHost
import host.stjin.cometin_ambientdisplay.ambientdisplay.AmbientDisplayActivity
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The designer: its preview, moving and customising elements, its pages and the weather. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AmbientDisplayDesignerTest {
    /**
     * Created fresh for each test after `AppHost.prepare`, with every grant given, and used for
     * the app context and the shadowed services.
     */
    private lateinit var device: Device
    private lateinit var prefs: ModulePrefs
    private lateinit var designer: AmbientDisplayDesignerActivity

    @Before
    fun setUp() {
        AppHost.prepare()
        device = Device()
        device.grant()
        prefs = ModulePrefs(device.app)
    }

    /** Opens the designer as the module screen's button does; returns the dialogs it showed (closed). */
    private fun openDesigner(): List<String> {
        // `setup()` takes the activity through create, start and resume, so the designer's pages
        // are already built when the looper is idled.
        designer = Robolectric.buildActivity(AmbientDisplayDesignerActivity::class.java).setup().get()
        AppHost.idle()
        return closeDialog()
    }

    /**
     * Returns the text of the shown `AlertDialog` and confirms it, or returns an empty list
     * without clicking anything when no such dialog is shown.
     */
    private fun closeDialog(): List<String> {
        val dialog = AppHost.shownDialog() as? AlertDialog ?: return emptyList()
        val texts = AppHost.texts(dialog.window!!.decorView)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        return texts
    }

    private fun <T : View> view(id: Int): T = designer.findViewById(id)

    /**
     * A long press opens a popup whose `ListView` holds the element's menu; the tests use index 0
     * to customise the element and index 1 to move it.
     */
    private fun longPressMenu(element: Int, item: Int) {
        view<View>(element).performLongClick()
        AppHost.idle()
        val list = find(shadowOf(device.app).latestPopupWindow.contentView) { it is ListView } as ListView
        list.performItemClick(null, item, 0)
        AppHost.idle()
    }

    /**
     * Depth-first and pre-order: the root is tested before its children, and the first match in
     * child order wins; returns null when nothing matches.
     */
    private fun find(root: View, match: (View) -> Boolean): View? = if (match(root)) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    /**
     * Down time and event time are the same, which is enough for views that read only the action
     * and coordinates.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /**
     * The start icon of the text field acts as its confirm button, so the text is set first and
     * then the icon is clicked.
     */
    private fun confirmStartIcon(til: Int, text: String) {
        view<TextInputLayout>(til).editText!!.setText(text)
        view<TextInputLayout>(til).findViewById<View>(com.google.android.material.R.id.text_input_start_icon).performClick()
        AppHost.idle()
    }

    @Test
    fun longPressMovesAnElementAndSavesWhereItWasLeft() {
        openDesigner()
        // On first use the how-to panel is shown, and confirming it records that the intro was
        // seen.
        assertEquals(View.VISIBLE, view<View>(R.id.ambient_designer_how_to_RL).visibility)
        view<View>(R.id.ambient_display_how_to_understood_button).performClick()
        assertTrue(prefs.sawIntro)

        longPressMenu(R.id.ambientdisplay_clock_RL, 1)
        val clock = view<View>(R.id.ambientdisplay_clock_RL)
        touch(clock, MotionEvent.ACTION_DOWN, 500f, 200f)
        touch(clock, MotionEvent.ACTION_MOVE, 600f, 500f)
        touch(clock, MotionEvent.ACTION_UP, 600f, 500f)
        // The finger moved from x 500 to 600, so the clock moves right by 100 from its starting x
        // of 257.
        assertEquals(257f + 100, clock.x)
        val location = IntArray(2).also { clock.getLocationOnScreen(it) }
        // The saved margins are the clock's position on screen after the drag.
        assertEquals(location.toList(), listOf(prefs.clockMarginLeft, prefs.clockMarginTop))

        // Done ends the move: the clock no longer follows the finger.
        find(designer.window.decorView) { it.id == com.google.android.material.R.id.snackbar_action }!!.performClick()
        touch(clock, MotionEvent.ACTION_DOWN, 500f, 200f)
        touch(clock, MotionEvent.ACTION_MOVE, 700f, 700f)
        // After Done, a drag to x 700 would have moved the clock by 200; it stays at 357, the
        // place it was left.
        assertEquals(357f, clock.x)
    }

    @Test
    fun customiseOpensThePanelAtTheElementsPageAndThePreviewTabClosesIt() {
        prefs.sawIntro = true
        openDesigner()
        longPressMenu(R.id.ambientdisplay_weather_RL, 0)
        // Customising the weather element opens the panel at pager page 4, the weather page.
        assertEquals(4, view<ViewPager>(R.id.ambient_designer_VP).currentItem)
        assertEquals(View.VISIBLE, view<View>(R.id.ambient_designer_RL).visibility)

        // Page 6 is the preview tab, which hides the panel and brings back the customise button.
        view<ViewPager>(R.id.ambient_designer_VP).currentItem = 6
        AppHost.idle()
        assertEquals(View.GONE, view<View>(R.id.ambient_designer_RL).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.ambient_designer_customize_fab).visibility)
    }

    @Test
    fun pagesSaveWhatTheDisplayThenShows() {
        prefs.sawIntro = true
        openDesigner()
        // The analog chip saves the first analog style, analog_1.
        view<View>(R.id.module_ambient_display_chip_analog).performClick()
        assertEquals("analog_1", prefs.clockStyle)
        val clocks = view<RecyclerView>(R.id.ambient_designer_clock_recyclerview)
        // Without a measure and layout pass the list creates no view holders; 2000 pixels of width
        // is enough for position 2 to be bound.
        clocks.measure(0, 0); clocks.layout(0, 0, 2000, 400)
        clocks.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.list_item_analog_clock).performClick()
        assertEquals("Analog 3", prefs.clockStyle)
        view<View>(R.id.module_ambient_display_date_chip_none).performClick()
        assertEquals("none", prefs.dateStyle)
        view<View>(R.id.faddn_switch_show_battery).performClick()
        // The spinner listener is delivered through the looper, so the preference is read only
        // after idling.
        view<android.widget.Spinner>(R.id.ambientdisplay_gesture_double_tap_spinner).setSelection(2)
        AppHost.idle()
        assertEquals(2, prefs.doubleTapGesture)

        // Turning on the screen timeout asks for confirmation first, and the dialog is confirmed
        // here.
        view<View>(R.id.faddn_switch_change_screen_timeout).performClick()
        AppHost.idle()
        assertTrue(closeDialog().contains("Change the screen timeout?"))
        val seekbar = view<SeekBar>(R.id.ambientdisplay_notification_screen_timeout_seekbar)
        // Laid out 1000 pixels wide, so the touch at 500 lands near the middle; the saved timeout
        // is compared with whatever progress that gives.
        seekbar.measure(0, 0); seekbar.layout(0, 0, 1000, 100)
        touch(seekbar, MotionEvent.ACTION_DOWN, 500f, 50f)
        touch(seekbar, MotionEvent.ACTION_UP, 500f, 50f)
        assertTrue(prefs.changeScreenTimeout)
        assertEquals(seekbar.progress.toLong(), prefs.screenTimeout)

        // A known system timeout is set before the display opens, so the test can see the display
        // replace it and later put it back.
        Settings.System.putInt(device.app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
        shadowOf(device.app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        @Suppress("DEPRECATION")
        device.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        val controller = Robolectric.buildActivity(AmbientDisplayActivity::class.java,
            Intent(device.app, AmbientDisplayActivity::class.java).putExtra("showNotification", false)).setup()
        val display = controller.get()
        assertEquals(View.VISIBLE, display.findViewById<Clock>(R.id.ambientdisplay_analog_clock).visibility)
        assertEquals(View.GONE, display.findViewById<View>(R.id.ambientdisplay_date).visibility)
        assertEquals("57% · charging slowly", display.findViewById<TextView>(R.id.ambientdisplay_battery_textview).text.toString())
        val hints = display.findViewById<FadingTextView>(R.id.ambient_display_fadingtextview)
        assertEquals("Single tap to close the display", hints.text.toString())
        // After four seconds the hint text has faded to the next hint.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals("Double tap to open the notification", hints.text.toString())
        assertEquals(prefs.screenTimeout.toInt(), Settings.System.getInt(device.app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
        // Tearing the display down puts back the system timeout it found, 30000 ms.
        controller.pause().stop().destroy()
        assertEquals(30000, Settings.System.getInt(device.app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
    }

    @Test
    fun weatherPageChecksKeyAndCityLiveAndTheDisplayShowsTheWeather() {
        prefs.sawIntro = true
        // While the weather is off, opening the designer tests no key
        assertEquals(emptyList<String>(), openDesigner())
        // Turning the weather on first asks for confirmation; the check that follows, with no key
        // saved yet, reports an invalid key in a second dialog.
        view<View>(R.id.faddn_switch_show_weather).performClick()
        AppHost.idle()
        assertTrue(closeDialog().contains("Show the weather?"))
        assertTrue(prefs.weatherEnabled)
        assertTrue(closeDialog().any { it.startsWith("Invalid API key") })

        // Confirming a key makes the page test it at once and show the result, the location state
        // and a weather icon.
        confirmStartIcon(R.id.ambientdisplay_weather_configure_api_key_TIL, "5fb31a1c76ea93db4943a546f8ea0740")
        assertEquals("Location (working)", view<TextView>(R.id.weather_text_4).text.toString())
        assertEquals("broken clouds  21°\n24°/18°", view<TextView>(R.id.weather_text).text.toString())
        assertNotNull(view<ImageView>(R.id.weather_image).drawable)

        // Switching units re-renders the current, high and low temperatures in Fahrenheit.
        view<View>(R.id.ambientdisplay_weather_configure_units_fahrenheit).performClick()
        AppHost.idle()
        assertEquals("broken clouds  71°\n75°/64°", view<TextView>(R.id.weather_text).text.toString())

        // An unknown city is reported in a dialog and marks the location as not working.
        confirmStartIcon(R.id.ambientdisplay_weather_configure_city_name_TIL, "Atlantis")
        assertTrue(closeDialog().contains("city not found"))
        assertEquals("Location (not working)", view<TextView>(R.id.weather_text_4).text.toString())

        prefs.openWeatherCity = "oslo"
        // With appearance 1 the display shows the weather text but hides the icon.
        prefs.weatherAppearance = 1
        val display = Robolectric.buildActivity(AmbientDisplayActivity::class.java,
            Intent(device.app, AmbientDisplayActivity::class.java).putExtra("showNotification", false)).setup().get()
        AppHost.idle()
        assertEquals("snow  23°\n26°/19°", display.findViewById<TextView>(R.id.weather_text).text.toString())
        assertEquals(View.GONE, display.findViewById<View>(R.id.weather_image).visibility)
    }
}
