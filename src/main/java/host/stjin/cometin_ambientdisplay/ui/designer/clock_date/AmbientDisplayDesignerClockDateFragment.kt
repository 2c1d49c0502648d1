/*
 * Builds the clock and date page of the ambient display designer: it inflates the layout, fills
 * its controls from stored module preferences and passes user edits on to the hosting designer
 * activity. onCreateView attaches every listener before loadPrefs restores the stored values, so
 * restoring can fire the change listeners but not the click listeners. Most edits go through the
 * activity's setters (setClock, setDate, sizes, colours), while the burn-in switch writes straight
 * to ModulePrefs. A horizontal list of analog styles is shown only while an analog clock is
 * active.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.clock_date

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.divyanshu.colorseekbar.ColorSeekBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity
import host.stjin.cometin_ambientdisplay.ui.designer.clock_date.model.ClockModel
import host.stjin.cometin_ambientdisplay.utils.TimeHelper

import java.util.Locale

/**
 * Must be hosted by AmbientDisplayDesignerActivity, because each listener casts activity to that
 * type and any other host would throw ClassCastException on the first interaction.
 */
class AmbientDisplayDesignerClockDateFragment() : BaseSplitFragment() {


    /**
     * Assigned in setPrefs during onCreateView; the switch listener and loadPrefs both read it, so
     * reading it before setPrefs runs throws UninitializedPropertyAccessException.
     */
    private lateinit var currentModulePreferences: ModulePrefs

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_ambient_display_designer_clock, container, false)
        val context = requireContext()
        setPrefs(context)
        setChipGroupListeners(root)
        setOnClickListeners(root)
        setSeekBarListeners(root)
        setSwitchListeners(root)

        // Runs after the listeners are set, so setting the switch re-fires its listener, which
        // writes the same value back, and checking a chip updates lastCheckedId in the group
        // listener.
        loadPrefs(root)
        initView(context, root)
        return root
    }

    private fun setOnClickListeners(root: View) {
        // Resets the clock and date colours together, but it does not move either colour seek bar
        // back.
        root.findViewById<MaterialButton>(R.id.ambientdisplay_clock_color_reset).setOnClickListener {
            (activity as (AmbientDisplayDesignerActivity)).setClockColor(-1)
            (activity as (AmbientDisplayDesignerActivity)).setDateColor(-1)
        }
    }

    private fun setSwitchListeners(root: View) {
        // Also fires when loadPrefs sets isChecked from the stored value, which rewrites that same
        // value.
        root.findViewById<SwitchCompat>(R.id.ambientdisplay_clock_amoled_burn_in_preventation).setOnCheckedChangeListener { _, isChecked ->
            currentModulePreferences.amoledBurnInPrevention = isChecked
        }
    }

    private fun initView(context: Context, root: View) {
        root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val adapter = ClockListStaggeredAdapter(requireContext())
        root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).adapter = adapter
        // The click listener below captures this list and indexes it by adapter position, so the
        // adapter must show it in the same order, which it does because it is given this list.
        val clocks = getClocks(context)
        adapter.setClockList(clocks)
        adapter.setOnCardClickListener(object : ClockListStaggeredAdapter.ClickListener {
            override fun onClick(pos: Int, aView: View) {
                (activity as (AmbientDisplayDesignerActivity)).setClock(clocks[pos].clockName)
                // Rebinds every card after the activity has recorded the newly chosen clock.
                adapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Returns three entries in a fixed order, so position 0 maps to the analog_1 string, position
     * 1 to analog_2 and position 2 to analog_3. Each clockName is the resource text, and a card
     * click passes that text to setClock.
     */
    private fun getClocks(context: Context): List<ClockModel> {
        val helper = TimeHelper()
        val return_list: MutableList<ClockModel> = ArrayList()

        var clock = ClockModel(context.resources.getString(R.string.analog_1), helper.analogClockStyle1())
        return_list.add(clock)

        clock = ClockModel(context.resources.getString(R.string.analog_2), helper.analogClockStyle2())
        return_list.add(clock)

        clock = ClockModel(context.resources.getString(R.string.analog_3), helper.analogClockStyle3())
        return_list.add(clock)
        return return_list
    }

    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
    }

    private fun loadPrefs(root: View) {
        // Setting progress here fires onProgressChanged, which updates the listener's size, but
        // nothing reaches the activity because only onStopTrackingTouch calls it.
        root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_clock_size).progress = currentModulePreferences.clockStyleSize
        root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_date_size).progress = currentModulePreferences.dateStyleSize
        // An unknown value that does not contain "analog" leaves every clock chip unchecked and
        // the analog list at its layout visibility.
        when (currentModulePreferences.clockStyle) {
            "bold" -> {
                root.findViewById<Chip>(R.id.module_ambient_display_chip_bold).isChecked = true
            }
            "text" -> {
                root.findViewById<Chip>(R.id.module_ambient_display_chip_text).isChecked = true
            }
            "digital" -> {
                root.findViewById<Chip>(R.id.module_ambient_display_chip_digital).isChecked = true
            }
            "none" -> {
                root.findViewById<Chip>(R.id.module_ambient_display_chip_none).isChecked = true
            }
            else -> {
                // Matches any style containing "analog" in any case, so "analog_2" or "Analog_3"
                // checks the analog chip. A null clockStyle throws a NullPointerException here
                // because of the !!.
                if (currentModulePreferences.clockStyle?.lowercase(Locale.getDefault())?.contains("analog")!!) {
                    root.findViewById<Chip>(R.id.module_ambient_display_chip_analog).isChecked = true
                    root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).visibility = View.VISIBLE
                }
            }
        }

        // Any other stored date style leaves all date chips unchecked.
        when (currentModulePreferences.dateStyle) {
            "short" -> {
                root.findViewById<Chip>(R.id.module_ambient_display_date_chip_short).isChecked = true
            }
            "full" -> {
                root.findViewById<Chip>(R.id.module_ambient_display_date_chip_full).isChecked = true
            }
            "none" -> {
                root.findViewById<Chip>(R.id.module_ambient_display_date_chip_none).isChecked = true
            }
        }

        root.findViewById<SwitchCompat>(R.id.ambientdisplay_clock_amoled_burn_in_preventation).isChecked = currentModulePreferences.amoledBurnInPrevention
    }

    private fun setSeekBarListeners(root: View) {

        // Keeps the latest progress and reports it only when the touch ends, so one drag costs a
        // single activity call. For example, dragging from 10 through 11 to 25 sends only
        // setClockSize(25).
        root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_clock_size).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            var size = 0
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                size = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                (activity as (AmbientDisplayDesignerActivity)).setClockSize(size)
            }
        })

        // Works like the clock size bar, but its final value goes to setDateSize.
        root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_date_size).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            var size = 0
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                size = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                (activity as (AmbientDisplayDesignerActivity)).setDateSize(size)
            }
        })

        // Unlike the size bars, every colour change goes straight to the activity as it happens,
        // with no wait for the touch to end.
        root.findViewById<ColorSeekBar>(R.id.ambientdisplay_clock_color_seekbar).setOnColorChangeListener(object : ColorSeekBar.OnColorChangeListener {
            override fun onColorChangeListener(color: Int) {
                (activity as (AmbientDisplayDesignerActivity)).setClockColor(color)
            }
        })
        root.findViewById<ColorSeekBar>(R.id.ambientdisplay_date_color_seekbar).setOnColorChangeListener(object : ColorSeekBar.OnColorChangeListener {
            override fun onColorChangeListener(color: Int) {
                (activity as (AmbientDisplayDesignerActivity)).setDateColor(color)
            }
        })
    }

    private fun setChipGroupListeners(root: View) {
        // Keeps one chip checked: a deselect re-checks the last chosen chip
        var lastCheckedId = View.NO_ID
        // lastCheckedId is a captured local, so its value lasts between calls of this listener for
        // as long as the view lives.
        root.findViewById<ChipGroup>(R.id.ambientdisplay_chipgroup).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == View.NO_ID) {
                // Until some chip has been checked, lastCheckedId is still View.NO_ID, and no chip
                // is checked.
                group.check(lastCheckedId)
            } else {
                lastCheckedId = checkedId
            }
        }
        // Tap-only listeners: a programmatic check from loadPrefs does not fire them. Each
        // non-analog style sets the clock and hides the analog list.
        root.findViewById<Chip>(R.id.module_ambient_display_chip_none).setOnClickListener {
            (activity as (AmbientDisplayDesignerActivity)).setClock("none")
            root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).visibility = View.GONE
        }
        root.findViewById<Chip>(R.id.module_ambient_display_chip_digital).setOnClickListener {
            (activity as (AmbientDisplayDesignerActivity)).setClock("digital")
            root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).visibility = View.GONE
        }
        root.findViewById<Chip>(R.id.module_ambient_display_chip_bold).setOnClickListener {
            (activity as (AmbientDisplayDesignerActivity)).setClock("bold")
            root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).visibility = View.GONE
        }
        root.findViewById<Chip>(R.id.module_ambient_display_chip_text).setOnClickListener {
            (activity as (AmbientDisplayDesignerActivity)).setClock("text")
            root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).visibility = View.GONE
        }

        // The date chips only tell the activity the new date style and change nothing else in the
        // view.
        root.findViewById<Chip>(R.id.module_ambient_display_date_chip_none).setOnClickListener {
            (activity as (AmbientDisplayDesignerActivity)).setDate("none")
        }
        root.findViewById<Chip>(R.id.module_ambient_display_date_chip_short).setOnClickListener {
            (activity as (AmbientDisplayDesignerActivity)).setDate("short")
        }
        root.findViewById<Chip>(R.id.module_ambient_display_date_chip_full).setOnClickListener {
            (activity as (AmbientDisplayDesignerActivity)).setDate("full")
        }

        // Always selects "analog_1", even if a different analog style was chosen earlier, so
        // tapping this chip again resets the choice to the first style.
        root.findViewById<Chip>(R.id.module_ambient_display_chip_analog).setOnClickListener {
            // Analog has been selected, so show the analog picker
            (activity as (AmbientDisplayDesignerActivity)).setClock("analog_1")
            root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).visibility = View.VISIBLE

            // Starts the list fully transparent so it fades in to opaque. The setListener(null)
            // call clears any listener left from an earlier animation of this view's animator.
            root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).alpha = 0f
            root.findViewById<RecyclerView>(R.id.ambient_designer_clock_recyclerview).animate().alpha(1f).setListener(null)
        }
    }
}
