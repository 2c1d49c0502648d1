/*
 * Gives the preview clock the current time: each getCalendar call overwrites the passed Calendar
 * with the system clock.
 */
package host.stjin.cometin_ambientdisplay.ui.designer

import com.arbelkilani.clock.listener.ClockListener

import java.util.Calendar

internal object AmbientDisplayDesignerActivityPreviewClockListener : ClockListener {
    override fun getCalendar(calendar: Calendar) {
        calendar.timeInMillis = System.currentTimeMillis()
    }
}
