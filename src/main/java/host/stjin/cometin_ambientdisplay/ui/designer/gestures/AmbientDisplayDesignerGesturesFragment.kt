/*
 * Shows the gesture settings of the ambient display designer and writes every change straight into
 * a ModulePrefs instance. onCreateView inflates the layout, creates the preferences object,
 * attaches listeners to one chip group and eight spinners, loads the stored values into those
 * widgets, and hides the air gesture section when the device has no proximity sensor. The
 * preferences object must exist before listeners fire or loadPrefs runs, because both read the
 * lateinit field. Spinner choices are stored as bare list positions, so the order of entries in
 * each spinner's list decides what every stored number means.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.gestures

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatSpinner

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs

class AmbientDisplayDesignerGesturesFragment : BaseSplitFragment() {

    // Preferences
    private lateinit var currentModulePreferences: ModulePrefs

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it. Listeners are set before loadPrefs so the chip group listener sees the chip checked
        // there and records its id. Any selection callback that the spinners raise for the loaded
        // positions just writes the same values back.
        val view = inflater.inflate(R.layout.fragment_ambient_display_designer_gestures, container, false)

        // Preferences
        setPrefs(requireContext())
        // Set listeners for the chip group
        setChipGroupListeners(view)

        // Set listeners for the spinners
        setSpinnerListener(view)

        // Load the prefs into the UI
        loadPrefs(view)

        // Check if the proximity sensor exists. If not, hide the air gestures layout
        checkIfProximitySensorExists(requireContext(), view)

        // The returned view already reflects the stored preferences, and the air gesture section
        // is already hidden when no proximity sensor was found.
        return view
    }

    /**
     * getDefaultSensor returns null when the device has no proximity sensor. Only that case
     * changes anything: the section keeps the visibility it was inflated with otherwise.
     */
    private fun checkIfProximitySensorExists(context: Context, view: View) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        if (sensor == null) {
            // Hide the air gestures view if sensor is not available on device
            val airGesturesRelativeLayout = view.findViewById<RelativeLayout>(R.id.ambientdisplay_gestures_air_RL)
            // GONE rather than INVISIBLE, so the hidden section takes no space in the layout. Its
            // spinner still gets a listener and a loaded selection.
            airGesturesRelativeLayout.visibility = View.GONE
        }
    }


    private fun setSpinnerListener(view: View) {
        // Spinners
        // Single tap
        val singleTapGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_single_tap_spinner)
        // Every spinner follows the same pattern: onItemSelected stores the zero-based position,
        // so picking the third entry stores 2. onNothingSelected falls back to 0, the first entry.
        // Adding a spinner means adding a block here and a matching setSelection in loadPrefs.
        singleTapGesture.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                currentModulePreferences.singleTapGesture = 0
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentModulePreferences.singleTapGesture = position
            }
        }

        // Double tap
        val doubleTapGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_double_tap_spinner)
        doubleTapGesture.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                currentModulePreferences.doubleTapGesture = 0
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentModulePreferences.doubleTapGesture = position
            }
        }

        // Swipe up
        val swipeUpGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_swipe_up_spinner)
        swipeUpGesture.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                currentModulePreferences.swipeUpGesture = 0
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentModulePreferences.swipeUpGesture = position
            }
        }

        // Swipe down
        val swipeDownGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_swipe_down_spinner)
        swipeDownGesture.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                currentModulePreferences.swipeDownGesture = 0
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentModulePreferences.swipeDownGesture = position
            }
        }

        // Swipe left
        val swipeLeftGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_swipe_left_spinner)
        swipeLeftGesture.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                currentModulePreferences.swipeLeftGesture = 0
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentModulePreferences.swipeLeftGesture = position
            }
        }

        // Swipe right
        val swipeRightGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_swipe_right_spinner)
        swipeRightGesture.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                currentModulePreferences.swipeRightGesture = 0
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentModulePreferences.swipeRightGesture = position
            }
        }

        // Air gestures
        val airGestureSpinner = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_air_gesture_wave_spinner)
        // The air gesture value is written through this listener even on devices where its section
        // was hidden, since the spinner exists in the layout either way.
        airGestureSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                currentModulePreferences.airGesture = 0
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentModulePreferences.airGesture = position
            }
        }

        // Fingerprint touch
        val fingerprintGestureSpinner = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_fingerprint_gesture_spinner)
        fingerprintGestureSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                currentModulePreferences.fingerprintTouchGesture = 0
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentModulePreferences.fingerprintTouchGesture = position
            }
        }
    }

    /**
     * Creates a fresh ModulePrefs from the given context each time the view is built; it must run
     * before setChipGroupListeners, setSpinnerListener and loadPrefs.
     */
    private fun setPrefs(context: Context) {
        // Set the current prefs to work with during all logic in this fragment.
        currentModulePreferences = ModulePrefs(context)
    }

    /**
     * Both chips are set explicitly in each branch so exactly one is checked whatever the layout
     * declares. For example, showGestureOnAD false leaves only the off chip checked.
     */
    private fun loadPrefs(view: View) {
        // Load the prefs in the UI
        if (currentModulePreferences.showGestureOnAD) {
            view.findViewById<Chip>(R.id.ambientdisplay_gesture_ft_on).isChecked = true
            view.findViewById<Chip>(R.id.ambientdisplay_gesture_ft_off).isChecked = false
        } else {
            view.findViewById<Chip>(R.id.ambientdisplay_gesture_ft_on).isChecked = false
            view.findViewById<Chip>(R.id.ambientdisplay_gesture_ft_off).isChecked = true
        }

        val singleTapGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_single_tap_spinner)
        // Each setSelection uses the integer saved by the matching listener, so the position shown
        // is the one last chosen; a value never saved comes from ModulePrefs itself.
        singleTapGesture.setSelection(currentModulePreferences.singleTapGesture)

        val doubleTapGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_double_tap_spinner)
        doubleTapGesture.setSelection(currentModulePreferences.doubleTapGesture)

        val swipeUpGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_swipe_up_spinner)
        swipeUpGesture.setSelection(currentModulePreferences.swipeUpGesture)

        val swipeDownGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_swipe_down_spinner)
        swipeDownGesture.setSelection(currentModulePreferences.swipeDownGesture)

        val swipeLeftGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_swipe_left_spinner)
        swipeLeftGesture.setSelection(currentModulePreferences.swipeLeftGesture)

        val swipeRightGesture = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_gesture_swipe_right_spinner)
        swipeRightGesture.setSelection(currentModulePreferences.swipeRightGesture)

        val airGestureSpinner = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_air_gesture_wave_spinner)
        airGestureSpinner.setSelection(currentModulePreferences.airGesture)

        val fingerprintGestureSpinner = view.findViewById<AppCompatSpinner>(R.id.ambientdisplay_fingerprint_gesture_spinner)
        fingerprintGestureSpinner.setSelection(currentModulePreferences.fingerprintTouchGesture)

    }

    /**
     * The chip group listener only guards the checked state, while the two click listeners write
     * the preference; the two jobs are kept separate.
     */
    private fun setChipGroupListeners(view: View) {

        // Keep a chip checked: re-check the last chip when the group gets cleared
        val activeFT = view.findViewById<ChipGroup>(R.id.ambientdisplay_gesture_ft)
        // If the group is cleared before any chip has been recorded, check(View.NO_ID) restores
        // nothing.
        var currentFTCheckedId: Int = View.NO_ID

        // A cleared group reports View.NO_ID. The listener then re-checks the last recorded id,
        // which calls this listener again with that id. Example: the on chip is checked, the user
        // taps it again, the group reports NO_ID, and check restores the on chip.
        // currentFTCheckedId is a local captured by this lambda, so it is reset whenever the view
        // is rebuilt.
        activeFT.setOnCheckedChangeListener { chipGroup, checkedId ->
            if (checkedId == View.NO_ID)
                chipGroup.check(currentFTCheckedId)
            else
                currentFTCheckedId = checkedId

        }


        // Active / Inactive On button
        view.findViewById<Chip>(R.id.ambientdisplay_gesture_ft_on).setOnClickListener {
            // Click listeners run on user taps, not on the isChecked assignments in loadPrefs, so
            // loading never writes the preference. Tapping the already-checked on chip stores true
            // again.
            currentModulePreferences.showGestureOnAD = true
        }

        // Active / Inactive Off button
        view.findViewById<Chip>(R.id.ambientdisplay_gesture_ft_off).setOnClickListener {
            // Mirrors the on chip; this chip and the on chip are the only two places in the
            // fragment that write showGestureOnAD.
            currentModulePreferences.showGestureOnAD = false

        }

    }
}
