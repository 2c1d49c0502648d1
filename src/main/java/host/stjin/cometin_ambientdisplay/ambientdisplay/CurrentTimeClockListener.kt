/*
 * Fills any Calendar that the clock library hands it with the current system time, in place. A
 * single shared object serves every caller.
 */
package host.stjin.cometin_ambientdisplay.ambientdisplay

import com.arbelkilani.clock.listener.ClockListener
import java.util.Calendar

object CurrentTimeClockListener : ClockListener {
    override fun getCalendar(calendar: Calendar) {
        val time = System.currentTimeMillis()
        calendar.timeInMillis = time
    }
}
