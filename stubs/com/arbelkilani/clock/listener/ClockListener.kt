// Stand-in for the Clock view library's listener (com.arbelkilani.clock, not served by any
// registry): the clock asks it for the time to draw by handing it a calendar to fill in.
package com.arbelkilani.clock.listener

import java.util.Calendar

fun interface ClockListener {
    fun getCalendar(calendar: Calendar)
}
