/*
 * Pairs a clock's display name with the ClockTheme used to draw it.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.clock_date.model

import com.arbelkilani.clock.model.ClockTheme

data class ClockModel(var clockName: String, var clockType: ClockTheme)
