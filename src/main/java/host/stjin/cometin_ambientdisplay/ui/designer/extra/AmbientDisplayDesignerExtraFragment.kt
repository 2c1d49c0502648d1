/*
 * Shows the designer's extra options as a battery display switch kept in step with stored
 * preferences. On view creation it builds the preference object, sets the switch from it, then
 * attaches the listener. Toggling passes the value to the host designer activity and reloads the
 * switch from preferences.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.extra

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import com.google.android.material.switchmaterial.SwitchMaterial

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity

class AmbientDisplayDesignerExtraFragment : BaseSplitFragment() {

    private lateinit var currentModulePreferences: ModulePrefs


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_ambient_display_designer_extra, container, false)
        // Preferences must exist before loadPrefs reads them, and the switch is set before its
        // listener is attached, so the initial state does not call setBattery.
        setPrefs(requireContext())
        loadPrefs(root)
        setSwitch(requireContext(), root)
        return root
    }


    private fun loadPrefs(root: View) {
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_battery).isChecked = currentModulePreferences.batteryEnabled

    }


    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
    }

    private fun setSwitch(context: Context, root: View) {
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_battery).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Requires the host to be AmbientDisplayDesignerActivity; after setBattery, loadPrefs
            // resets the switch to the stored value.
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                (activity as AmbientDisplayDesignerActivity).setBattery(isChecked)
                loadPrefs(root)
            }
        })
    }
}
