/*
 * Lets the user turn weather on or off for the ambient display and set its API key, city, units
 * and appearance. Each choice is stored in a shared ModulePrefs instance and then reported to the
 * hosting AmbientDisplayDesignerActivity through setWeather. loadPrefs copies the stored values
 * back into the controls. While weather is enabled, loadPrefs also sends an OpenWeatherMap request
 * for the saved city. The result either marks the location label as working or not working, or
 * shows an error dialog. onCreateView must build the prefs before anything reads them, and it
 * fills the controls before the switch listener is attached.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.weather

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.kwabenaberko.openweathermaplib.constant.Lang
import com.kwabenaberko.openweathermaplib.constant.Units
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper
import com.kwabenaberko.openweathermaplib.implementation.callback.CurrentWeatherCallback
import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin.R as CometinR
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity

import java.util.Locale

/**
 * Designer page for the weather settings. Every edit writes to ModulePrefs and calls
 * setWeather(true) on the host activity, so the host activity must be an
 * AmbientDisplayDesignerActivity or the casts in the listeners throw ClassCastException.
 */
class AmbientDisplayDesignerWeatherFragment : BaseSplitFragment() {

    /**
     * Assigned only in setPrefs during onCreateView. Every listener and loadPrefs read it, so
     * touching it before setPrefs runs throws UninitializedPropertyAccessException.
     */
    private lateinit var currentModulePreferences: ModulePrefs

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_ambient_display_designer_weather, container, false)
        val context = requireContext()

        // Must come first because loadPrefs and all listeners dereference the lateinit prefs
        // field.
        setPrefs(context)
        // Runs before setSwitch attaches its listener, so setting the switch from the saved value
        // here cannot open the enable dialog. It also checks the saved chips, which the chip group
        // listeners below capture as their starting selection.
        loadPrefs(root)
        setSwitch(requireContext(), root)
        setUnitChipGroupListeners(root)
        setAppearanceChipGroupListeners(root)
        setCityListener(root)
        setApiListener(root)

        return root
    }

    private fun setApiListener(root: View) {
        root.findViewById<MaterialButton>(R.id.ambientdisplay_weather_configure_api_key_get_button).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // Sends the user to the external page where an OpenWeatherMap key is obtained; the key
            // is then pasted into the text field below.
            intent.data = Uri.parse("https://openweathermap.org/appid")
            startActivity(intent)
        }

        // Allow to edit and confirm the API Key
        root.findViewById<TextInputLayout>(R.id.ambientdisplay_weather_configure_api_key_TIL).setStartIconOnClickListener(
            View.OnClickListener {
                // The start icon works as a confirm button. The field text is stored unchanged,
                // even when empty, and loadPrefs then re-runs the API test with the new key.
                currentModulePreferences.openWeatherAPIKey = root.findViewById<TextInputEditText>(R.id.ambientdisplay_weather_configure_api_key_TIET).text.toString()
                (activity as AmbientDisplayDesignerActivity).setWeather(true)
                loadPrefs(root)
            })

    }


    /**
     * Syncs every control with the saved preferences and, while weather is enabled, ends with a
     * live API request. It runs on
     * creation and again after each key, city or switch change, so every confirm re-tests the
     * connection.
     */
    fun loadPrefs(root: View) {
        // Load the enable / disable weather switch
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_weather).isChecked = currentModulePreferences.weatherEnabled

        // Load the Configured City Name
        root.findViewById<TextInputEditText>(R.id.ambientdisplay_weather_configure_city_name_TIET).setText(currentModulePreferences.openWeatherCity)

        // Load the Configured Units
        if (currentModulePreferences.weatherUnitsShouldUseFahrenheit) {
            // Both chips are set explicitly so the pair always shows exactly one unit, whatever
            // state the chip group held before.
            root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_units_fahrenheit).isChecked = true
            root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_units_celsius).isChecked = false
        } else {
            root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_units_fahrenheit).isChecked = false
            root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_units_celsius).isChecked = true
        }

        // Load the enable / disable custom city and units
        if (currentModulePreferences.weatherEnabled) {
            // RL0 holds the city, unit and appearance controls, so they are only reachable while
            // weather is enabled.
            root.findViewById<RelativeLayout>(R.id.ambientdisplay_weather_configure_RL0).visibility = View.VISIBLE
        } else {
            root.findViewById<RelativeLayout>(R.id.ambientdisplay_weather_configure_RL0).visibility = View.GONE
        }

        // Load the configured weather appearance
        when (currentModulePreferences.weatherAppearance) {
            0 -> { // Both
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_both).isChecked = true
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_text_only).isChecked = false
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_icon_only).isChecked = false
            }

            1 -> { // Text Only
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_both).isChecked = false
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_text_only).isChecked = true
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_icon_only).isChecked = false
            }

            2 -> { // Icon Only
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_both).isChecked = false
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_text_only).isChecked = false
                root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_icon_only).isChecked = true
            }
        }

        if (currentModulePreferences.weatherEnabled) {
            testWeatherAPI(root, requireContext())
        }

    }

    /**
     * Builds a fresh helper on every call from the current prefs, so a changed key, city or unit
     * takes effect on the next loadPrefs. The request runs asynchronously, and its callbacks may
     * fire after the view or fragment has gone away.
     */
    private fun testWeatherAPI(root: View, context: Context) {
        val apiKey = currentModulePreferences.openWeatherAPIKey
        val helper = OpenWeatherMapHelper(apiKey)

        // Fahrenheit maps to imperial units and Celsius to metric. The response is only used here
        // as a pass or fail signal.
        if (currentModulePreferences.weatherUnitsShouldUseFahrenheit) {
            helper.setUnits(Units.IMPERIAL)
        } else {
            helper.setUnits(Units.METRIC)
        }

        val currentLanguage: String
        try {
            // Uses the device language code (for example "de" for a German locale). If reading or
            // setting it throws, English is used instead.
            currentLanguage = Locale.getDefault().language
            helper.setLang(currentLanguage)
        } catch (e: Exception) {
            helper.setLang(Lang.ENGLISH)
        }

        // The city name is sent exactly as stored. An empty or unknown city, like a bad key, ends
        // up in onFailure.
        helper.getCurrentWeatherByCityName(currentModulePreferences.openWeatherCity, object : CurrentWeatherCallback {
            override fun onSuccess(currentWeather: CurrentWeather?) {
                // Everything is working
                try {
                    // Reads the fragment's current context rather than the captured one, because
                    // the callback can arrive after detachment, when this is null.
                    val fragmentContext = this@AmbientDisplayDesignerWeatherFragment.context
                    // Produces a label such as "Location (Working)" from the two string resources.
                    // Any exception from a stale view is logged instead of crashing.
                    root.findViewById<TextView>(R.id.weather_text_4).text = "${fragmentContext?.resources?.getString(R.string.location)} (${fragmentContext?.resources?.getString(R.string.working)})"
                } catch (e: Exception) {
                    Log.out(context, "AmbientDisplayDesignerWeatherFragment();testWeatherAPI();onSuccess()", "cometin_ambientdisplay", e.toString(), true)
                }

            }

            override fun onFailure(throwable: Throwable?) {
                try {
                    val fragmentContext = this@AmbientDisplayDesignerWeatherFragment.context
                    root.findViewById<TextView>(R.id.weather_text_4).text = "${fragmentContext?.resources?.getString(R.string.location)} (${fragmentContext?.resources?.getString(R.string.not_working)})"
                } catch (e: Exception) {
                    Log.out(context, "AmbientDisplayDesignerWeatherFragment();testWeatherAPI();onSuccess()", "cometin_ambientdisplay", e.toString(), true)
                }
                // The label update above is attempted in every case, but the error dialog is only
                // shown while the fragment is still attached to its activity.
                if (!this@AmbientDisplayDesignerWeatherFragment.isAdded) return
                // Uses the context captured when the test started, which is also what the dialog
                // strings and button colour are resolved from.
                val dialog = AlertDialog.Builder(context)
                    .create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.setTitle(context.getString(R.string.API_error))
                // Shows the library's error message as is. A null throwable or message leaves the
                // dialog without body text.
                dialog.setMessage(throwable?.message)
                dialog.setButton(
                    AlertDialog.BUTTON_POSITIVE, context.getString(CometinR.string.close)
                ) { di: DialogInterface, i: Int -> dialog.dismiss() }
                // Button colours are applied in the show listener because an AlertDialog's buttons
                // exist only once the dialog has been shown.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
                }
                dialog.show()
            }
        })
    }

    /**
     * Mirrors the API key confirm: the start icon saves the typed city, notifies the activity and
     * re-runs loadPrefs, which re-tests the API.
     */
    private fun setCityListener(root: View) {
        // Allow to edit and confirm the City Name
        root.findViewById<TextInputLayout>(R.id.ambientdisplay_weather_configure_city_name_TIL).setStartIconOnClickListener(
            View.OnClickListener {
                currentModulePreferences.openWeatherCity = root.findViewById<TextInputEditText>(R.id.ambientdisplay_weather_configure_city_name_TIET).text.toString()
                (activity as AmbientDisplayDesignerActivity).setWeather(true)
                loadPrefs(root)
            })
    }

    /**
     * The local previousCheckedId is captured by the group listener and starts as the unit chip
     * loadPrefs just checked. When a tap unchecks the selected chip, the group reports NO_ID and
     * the previous chip is re-checked. For example, tapping the checked Celsius chip again leaves
     * Celsius selected.
     */
    private fun setUnitChipGroupListeners(root: View) {

        // Workaround to disallow unchecking of all chips
        var previousCheckedId = root.findViewById<ChipGroup>(R.id.ambientdisplay_weather_configure_units).checkedChipId
        root.findViewById<ChipGroup>(R.id.ambientdisplay_weather_configure_units).setOnCheckedChangeListener { chipGroup, checkedId ->
            if (checkedId == View.NO_ID) {
                chipGroup.check(previousCheckedId)
            } else {
                previousCheckedId = checkedId
            }
        }

        // The stored unit changes only through these click handlers, not through the group
        // listener. Clicking the chip that is already selected just rewrites the same value and
        // notifies the activity again.
        root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_units_fahrenheit).setOnClickListener {
            currentModulePreferences.weatherUnitsShouldUseFahrenheit = true
            (activity as AmbientDisplayDesignerActivity).setWeather(true)
        }

        root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_units_celsius).setOnClickListener {
            currentModulePreferences.weatherUnitsShouldUseFahrenheit = false
            (activity as AmbientDisplayDesignerActivity).setWeather(true)
        }

    }

    /**
     * Same re-check guard as the unit group. The click handlers store 0, 1 or 2, the codes
     * loadPrefs maps back to the three chips.
     */
    private fun setAppearanceChipGroupListeners(root: View) {

        // Workaround to disallow unchecking of all chips
        var previousCheckedId = root.findViewById<ChipGroup>(R.id.ambientdisplay_weather_configure_appearance).checkedChipId
        root.findViewById<ChipGroup>(R.id.ambientdisplay_weather_configure_appearance).setOnCheckedChangeListener { chipGroup, checkedId ->
            if (checkedId == View.NO_ID) {
                chipGroup.check(previousCheckedId)
            } else {
                previousCheckedId = checkedId
            }
        }

        root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_both).setOnClickListener {
            currentModulePreferences.weatherAppearance = 0
            (activity as AmbientDisplayDesignerActivity).setWeather(true)
        }

        root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_text_only).setOnClickListener {
            currentModulePreferences.weatherAppearance = 1
            (activity as AmbientDisplayDesignerActivity).setWeather(true)
        }

        root.findViewById<Chip>(R.id.ambientdisplay_weather_configure_appearance_icon_only).setOnClickListener {
            currentModulePreferences.weatherAppearance = 2
            (activity as AmbientDisplayDesignerActivity).setWeather(true)
        }
    }

    /**
     * Creates the prefs object from the fragment's context; it is called once per onCreateView.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
    }

    /**
     * Turning the switch on opens a notice about needing an API key, and the activity is only
     * notified when one of its two buttons is pressed. Turning it off notifies the activity at
     * once.
     */
    private fun setSwitch(context: Context, root: View) {
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_weather).setOnCheckedChangeListener { _: CompoundButton?, z: Boolean ->
            if (z) {
                // The user enabled weather

                // Show a dialog saying that the user needs an API key to use this feature

                val dialog = AlertDialog.Builder(context)
                    .create()
                // Touching outside does not dismiss the notice, so the user has to choose one of
                // the buttons.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setTitle(context.getString(R.string.enable_weather))
                dialog.setMessage(context.getString(R.string.enable_weather_desc))
                dialog.setButton(
                    AlertDialog.BUTTON_POSITIVE, context.getString(CometinR.string.understood)
                ) { di: DialogInterface, i: Int ->

                    // Enable weather
                    (activity as AmbientDisplayDesignerActivity).setWeather(z)
                    // Re-reads weatherEnabled from the prefs. This refreshes the switch and the
                    // RL0 panel and starts an API test if weather is now on.
                    loadPrefs(root)
                    dialog.dismiss()
                }

                // The second button also enables weather, and then opens the page where a key is
                // obtained.
                dialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.get_api_key)
                ) { di: DialogInterface, i: Int ->
                    // Enable weather
                    (activity as AmbientDisplayDesignerActivity).setWeather(z)
                    // Refreshes the controls before leaving for the browser, so the page is
                    // already up to date when the user returns.
                    loadPrefs(root)

                    // Open link
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://openweathermap.org/appid")
                    startActivity(intent)
                    dialog.dismiss()
                }

                // Colours the buttons once they exist: the confirm button uses the accent colour
                // and the link button uses grey.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
                }
                dialog.show()

            } else {
                // The user disabled weather
                (activity as AmbientDisplayDesignerActivity).setWeather(z)
                // With weather off, loadPrefs hides the RL0 panel and skips the API test.
                loadPrefs(root)
            }

        }

    }

}
