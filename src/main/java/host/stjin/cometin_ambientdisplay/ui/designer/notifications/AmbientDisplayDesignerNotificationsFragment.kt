/*
 * Shows and edits the notification settings of the ambient display designer: the fragment inflates
 * its layout, reads stored values through ModulePrefs, shows them in switches and a seekbar, then
 * attaches the listeners. Each user change is passed to the host AmbientDisplayDesignerActivity
 * through a setter, and loadPrefs then redraws the views from currentModulePreferences. setPrefs
 * must run before anything reads the lateinit field. Every listener casts activity to
 * AmbientDisplayDesignerActivity, so that class must be the host.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.notifications

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat

import com.google.android.material.switchmaterial.SwitchMaterial

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity

class AmbientDisplayDesignerNotificationsFragment : BaseSplitFragment() {
    /**
     * Set only by setPrefs; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var currentModulePreferences: ModulePrefs


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_ambient_display_designer_notifications, container, false)

        // Prefs are loaded before the listeners are attached, so the isChecked and progress writes
        // of this first load do not reach the activity setters.
        setPrefs(requireContext())
        // Load prefs
        loadPrefs(view)

        // Set the switch listeners
        setSwitch(requireContext(), view)

        //Set seekbar
        setSeekbar(requireContext(), view)

        return view
    }

    /**
     * Disables the dependent switches first, then fills in every view. It enables them again only
     * while show notifications is on, so their listeners only act while the parent option is
     * active. Listeners call it again after each change, and a switch whose isChecked value
     * changes here fires its listener again.
     */
    fun loadPrefs(root: View) {
        clearPrefs(root)
        // Prefs hold the timeout as a Long, but SeekBar progress is an Int. SeekBar clamps the
        // value to its range, and on later reloads this write triggers onProgressChanged, which
        // moves the label.
        root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_notification_screen_timeout_seekbar).progress =
            currentModulePreferences.screenTimeout.toInt()
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notifications).isChecked =
            currentModulePreferences.showNotifications
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_change_screen_timeout).isChecked =
            currentModulePreferences.changeScreenTimeout

        // The timeout seekbar row is only visible while the change screen timeout option is stored
        // as on.
        if (currentModulePreferences.changeScreenTimeout) {
            root.findViewById<RelativeLayout>(R.id.ambientdisplay_notification_screen_timeout_RL).visibility =
                View.VISIBLE
        } else {
            root.findViewById<RelativeLayout>(R.id.ambientdisplay_notification_screen_timeout_RL).visibility =
                View.GONE
        }

        if (root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notifications).isChecked) {
            // Show options
            root.findViewById<RelativeLayout>(R.id.faddn_switch_show_notification_RL).visibility =
                View.VISIBLE

            // Each switch is enabled before it is checked, so if the check state changes, its
            // listener passes the enabled guard.
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_content).isEnabled =
                true
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_content).isChecked =
                currentModulePreferences.showNotificationContent

            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_icon).isEnabled =
                true
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_icon).isChecked =
                currentModulePreferences.showNotificationIcon

            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_time).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_time).isChecked =
                currentModulePreferences.showNotificationTime

            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_previous_notification_icon).isEnabled =
                true
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_previous_notification_icon).isChecked =
                currentModulePreferences.showPreviousNotificationGallery

        } else {
            //Hide options
            root.findViewById<RelativeLayout>(R.id.faddn_switch_show_notification_RL).visibility =
                View.GONE
            // clearPrefs has left these switches disabled, so these false writes hit the early
            // return in their listeners and the stored choices are kept, ready to return when
            // notifications are turned back on.
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_content).isChecked =
                false
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_icon).isChecked =
                false
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_time).isChecked = false
            root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_previous_notification_icon).isChecked =
                false
        }
    }

    /**
     * Only changes enabled state; checked state and visibility are left to loadPrefs.
     */
    private fun clearPrefs(root: View) {
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_content).isEnabled =
            false
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_icon).isEnabled = false
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_time).isEnabled = false
        root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_previous_notification_icon).isEnabled =
            false
    }

    private fun setSeekbar(context: Context, root: View) {
        // Captured by the listener, it starts at the stored value and holds the last progress
        // until the user releases the thumb.
        var screenTimeout = currentModulePreferences.screenTimeout
        root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_notification_screen_timeout_seekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Progress is in milliseconds; the label shows it divided by 1000.
                    screenTimeout = progress.toLong()
                    // Calculate the x of the text on the seekbar
                    val w =
                        root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_notification_screen_timeout_seekbar).width
                    // Usable track length: the view width minus the thumb offset on both ends.
                    val width =
                        w - root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_notification_screen_timeout_seekbar).thumbOffset * 2
                    // Integer maths places the label along the track. With width 1000, thumbOffset
                    // 20 and max 10000, the track is 960, and progress 5000 gives 5000*960/10000 =
                    // 480, so x = seekbar.x + 480 + 20. The label reads 5000/1000 = 5; 5999 also
                    // reads 5, because division truncates.
                    val widthAlt =
                        (progress * width) / root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_notification_screen_timeout_seekbar).max
                    root.findViewById<TextView>(R.id.ambientdisplay_notification_screen_timeout_value).text =
                        context.resources.getString(
                            R.string._seconds,
                            progress / 1000
                        )
                    root.findViewById<TextView>(R.id.ambientdisplay_notification_screen_timeout_value).x =
                        root.findViewById<AppCompatSeekBar>(R.id.ambientdisplay_notification_screen_timeout_seekbar).x + widthAlt + root.findViewById<AppCompatSeekBar>(
                            R.id.ambientdisplay_notification_screen_timeout_seekbar
                        ).thumbOffset
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                // Progress changes made by loadPrefs update screenTimeout but are only sent when a
                // touch ends.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Apply the screen timeout only once the user releases the seekbar
                    (activity as AmbientDisplayDesignerActivity).setScreenTimeout(
                        screenTimeout
                    )
                }
            })
    }

    /**
     * Must run before loadPrefs, setSwitch and setSeekbar.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
    }

    /**
     * Each listener forwards the new state to the activity (dependent switches only while enabled),
     * then reloads so the visibility and enabled state of dependent views follow.
     */
    private fun setSwitch(context: Context, root: View) {
        // OPTIONS
        val showNotifications = root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notifications)
        // No enabled guard here: clearPrefs never disables this switch. The reload shows or hides
        // the dependent options.
        showNotifications
            .setOnCheckedChangeListener { _, isChecked ->
                (activity as AmbientDisplayDesignerActivity).setNotification(
                    isChecked
                )
                loadPrefs(root)
            }

        val showNotificationContent = root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_content)
        // The guard drops changes that loadPrefs makes while the switch is disabled, so clearing
        // the view does not overwrite the stored choice.
        showNotificationContent
            .setOnCheckedChangeListener { button, isChecked ->
                if (!button.isEnabled) return@setOnCheckedChangeListener
                (activity as AmbientDisplayDesignerActivity).setNotificationContent(
                    isChecked
                )
                loadPrefs(root)
            }

        val showNotificationIcon = root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_notification_icon)
        // Same guard and forwarding as the content switch.
        showNotificationIcon
            .setOnCheckedChangeListener { button, isChecked ->
                if (!button.isEnabled) return@setOnCheckedChangeListener
                (activity as AmbientDisplayDesignerActivity).setNotificationIcon(
                    isChecked
                )
                loadPrefs(root)
            }

        val showTime = root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_time)
        // Same guard and forwarding as the content switch.
        showTime
            .setOnCheckedChangeListener { button, isChecked ->
                if (!button.isEnabled) return@setOnCheckedChangeListener
                (activity as AmbientDisplayDesignerActivity).setNotificationTime(
                    isChecked
                )
                loadPrefs(root)
            }

        val showPreviousNotificationIcon = root.findViewById<SwitchMaterial>(R.id.faddn_switch_show_previous_notification_icon)
        // Same guard and forwarding as the content switch.
        showPreviousNotificationIcon
            .setOnCheckedChangeListener { button, isChecked ->
                if (!button.isEnabled) return@setOnCheckedChangeListener
                (activity as AmbientDisplayDesignerActivity).setShowPreviousNotifications(
                    isChecked
                )
                loadPrefs(root)
            }

        val changeScreenTimeout = root.findViewById<SwitchMaterial>(R.id.faddn_switch_change_screen_timeout)
        // Turning the option on needs a confirmation in a dialog, while the switch already shows
        // on. Turning it off is applied at once.
        changeScreenTimeout
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Ask for confirmation before enabling the screen timeout change
                    val alert = AlertDialog.Builder(context).create()
                    // Neither touching outside nor the back key can dismiss the dialog, so the
                    // choice comes from one of the two buttons.
                    alert.setCanceledOnTouchOutside(false)
                    // With both off, the dialog can only be closed by one of its two buttons.
                    alert.setCancelable(false)
                    alert.setTitle(context.getString(R.string.enable_change_screen_timeout))
                    alert.setMessage(context.getString(R.string.enable_change_screen_timeout_desc))

                    alert.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        context.getString(CometinR.string.understood)
                    ) { _, _ ->
                        (activity as AmbientDisplayDesignerActivity).setChangeScreenTimeout(
                            isChecked
                        )
                        // Reload so the timeout seekbar row appears once the option is stored as
                        // on.
                        loadPrefs(root)
                        alert.dismiss()
                    }

                    // Cancelling keeps the screen timeout change disabled
                    alert.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        context.getString(CometinR.string.cancel)
                    ) { _, _ ->
                        (activity as AmbientDisplayDesignerActivity).setChangeScreenTimeout(false)
                        // The reload redraws the switch and the timeout row from
                        // currentModulePreferences after false has been sent to the activity.
                        loadPrefs(root)
                        alert.dismiss()
                    }
                    // Colours are set in the show listener because AlertDialog only returns its
                    // buttons once the dialog has been created.
                    alert.setOnShowListener {
                        val positiveButton: Button = alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        positiveButton.setTextColor(
                            ContextCompat.getColor(
                                context,
                                CometinR.color.colorAccent
                            )
                        )
                        val negativeButton: Button = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                        negativeButton.setTextColor(
                            ContextCompat.getColor(
                                context,
                                CometinR.color.grayish
                            )
                        )
                    }
                    // The dialog is not modal in code: this listener returns at once, and the
                    // choice arrives later through a button callback.
                    alert.show()

                } else {
                    (activity as AmbientDisplayDesignerActivity).setChangeScreenTimeout(
                        isChecked
                    )
                    // Reload hides the timeout seekbar row.
                    loadPrefs(root)
                }

            }

    }
}
