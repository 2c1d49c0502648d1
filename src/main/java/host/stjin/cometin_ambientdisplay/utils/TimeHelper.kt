/*
 * Turns the current time into the strings the ambient display shows: two-digit hour and minute
 * values, spoken-style words built from string resources, a short time for a timestamp, and analog
 * clock themes. getHoursText, getTenthMinutesText and getMinutesText each build on getHours or
 * getMinutes. Together they spell a time as an hour word, a tens word and a units word, so 14:37
 * becomes two, thirty, seven. Each of these calls reads the system clock itself rather than
 * sharing one reading. getAnalogClockStyle reads the stored clock style preference and returns one
 * of three ClockThemeBuilder themes, all with white hour and minute needles.
 */
package host.stjin.cometin_ambientdisplay.utils

import android.content.Context
import android.text.format.DateFormat

import com.arbelkilani.clock.enumeration.ClockDegreeStep
import com.arbelkilani.clock.enumeration.ClockDegreeType
import com.arbelkilani.clock.enumeration.ClockValueDisposition
import com.arbelkilani.clock.enumeration.ClockValueType
import com.arbelkilani.clock.model.ClockTheme

import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimeHelper {
    /**
     * Returns the hour as two digits: 00 to 23 when the device uses 24-hour format, 01 to 12
     * otherwise. For example, 15:05 gives "15" or "03".
     */
    fun getHours(context: Context): String {

        // Fills a calendar with the current time; DateFormat.format below reads the hour field
        // from it.
        val cal = Calendar.getInstance()
        val time = System.currentTimeMillis()

        cal.timeInMillis = time
        cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        cal.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE))


        // The device setting chooses the pattern, and both patterns zero-pad, so 1 PM gives "13"
        // or "01" and always matches a key in getHoursText.
        return if (DateFormat.is24HourFormat(context)) {
            val date: CharSequence = DateFormat.format("HH", cal)
            date.toString()
        } else {
            val date: CharSequence = DateFormat.format("hh", cal)
            date.toString()
        }
    }

    fun getMinutes(): String {
        // The "00" pattern zero-pads, so minute 5 becomes "05"; getTenthMinutesText and
        // getMinutesText index the two characters and rely on this fixed width.
        val df = DecimalFormat("00")
        return df.format(Calendar.getInstance().get(Calendar.MINUTE))
    }

    fun getHoursText(applicationContext: Context): String {
        val hours = getHours(applicationContext)
        // Folds both clock formats onto a 12-hour word: "13" and "01" both give one, and "00" and
        // "12" both give twelve. Any string not listed gives an empty string.
        return when (hours) {
            "00" -> applicationContext.getString(R.string.twelve)
            "01" -> applicationContext.getString(R.string.one)
            "02" -> applicationContext.getString(R.string.two)
            "03" -> applicationContext.getString(R.string.three)
            "04" -> applicationContext.getString(R.string.four)
            "05" -> applicationContext.getString(R.string.five)
            "06" -> applicationContext.getString(R.string.six)
            "07" -> applicationContext.getString(R.string.seven)
            "08" -> applicationContext.getString(R.string.eight)
            "09" -> applicationContext.getString(R.string.nine)
            "10" -> applicationContext.getString(R.string.ten)
            "11" -> applicationContext.getString(R.string.eleven)
            "12" -> applicationContext.getString(R.string.twelve)
            "13" -> applicationContext.getString(R.string.one)
            "14" -> applicationContext.getString(R.string.two)
            "15" -> applicationContext.getString(R.string.three)
            "16" -> applicationContext.getString(R.string.four)
            "17" -> applicationContext.getString(R.string.five)
            "18" -> applicationContext.getString(R.string.six)
            "19" -> applicationContext.getString(R.string.seven)
            "20" -> applicationContext.getString(R.string.eight)
            "21" -> applicationContext.getString(R.string.nine)
            "22" -> applicationContext.getString(R.string.ten)
            "23" -> applicationContext.getString(R.string.eleven)
            "24" -> applicationContext.getString(R.string.twelve)
            else -> ""
        }
    }

    /**
     * Gives the first word of the minutes. "00" gives the o'clock word, 01 to 09 give the ocomma
     * prefix joined to the digit word, and 10 to 19 give one word each. From 20 upward the tens
     * word is chosen by the first digit.
     */
    fun getTenthMinutesText(applicationContext: Context): String {
        // The class holds no state, so a fresh instance gives the same result as calling
        // getMinutes on this one.
        val timehelper = TimeHelper()
        val minutes = timehelper.getMinutes()
        return when (minutes) {
            "00" -> applicationContext.getString(R.string.oclock)
            "01" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.one)
            "02" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.two)
            "03" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.three)
            "04" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.four)
            "05" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.five)
            "06" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.six)
            "07" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.seven)
            "08" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.eight)
            "09" -> applicationContext.getString(R.string.ocomma) + applicationContext.getString(R.string.nine)
            "10" -> applicationContext.getString(R.string.ten)
            "11" -> applicationContext.getString(R.string.eleven)
            "12" -> applicationContext.getString(R.string.twelve)
            "13" -> applicationContext.getString(R.string.thirteen)
            "14" -> applicationContext.getString(R.string.fourteen)
            "15" -> applicationContext.getString(R.string.fifteen)
            "16" -> applicationContext.getString(R.string.sixteen)
            "17" -> applicationContext.getString(R.string.seventeen)
            "18" -> applicationContext.getString(R.string.eighteen)
            "19" -> applicationContext.getString(R.string.nineteen)
            else -> {
                // Here the minutes are 20 to 59, so the first character picks the tens word; for
                // example, "42" gives forty and the units are left to getMinutesText.
                when (minutes[0].toString()) {
                    "2" -> applicationContext.getString(R.string.twenty)
                    "3" -> applicationContext.getString(R.string.thirty)
                    "4" -> applicationContext.getString(R.string.forty)
                    "5" -> applicationContext.getString(R.string.fifty)
                    "6" -> applicationContext.getString(R.string.sixty)
                    "7" -> applicationContext.getString(R.string.seventy)
                    "8" -> applicationContext.getString(R.string.eighty)
                    "9" -> applicationContext.getString(R.string.ninety)
                    else -> ""
                }
            }
        }
    }

    /**
     * Supplies the units word that follows the tens word, but only for minutes above 19. For
     * example, "37" yields seven, while "30" or any value up to 19 yields an empty string because
     * getTenthMinutesText already spells those in full.
     */
    fun getMinutesText(applicationContext: Context): String {
        val timehelper = TimeHelper()
        return if (Integer.parseInt(timehelper.getMinutes()) > 19) {
            // The second character is the units digit; "0" falls to the else branch, so round tens
            // such as 40 add no word.
            when (timehelper.getMinutes()[1].toString()) {
                "1" -> applicationContext.getString(R.string.one)
                "2" -> applicationContext.getString(R.string.two)
                "3" -> applicationContext.getString(R.string.three)
                "4" -> applicationContext.getString(R.string.four)
                "5" -> applicationContext.getString(R.string.five)
                "6" -> applicationContext.getString(R.string.six)
                "7" -> applicationContext.getString(R.string.seven)
                "8" -> applicationContext.getString(R.string.eight)
                "9" -> applicationContext.getString(R.string.nine)
                else -> ""
            }
        } else {
            ""
        }
    }

    /**
     * Formats an epoch-millisecond timestamp as a short time of day in the default locale, such as
     * 14:05 or 2:05 PM depending on that locale.
     */
    fun getTimeFromLong(posttime: Long): String {
        return SimpleDateFormat.getTimeInstance(
            java.text.DateFormat.SHORT,
            Locale.getDefault()
        ).format(
            posttime
        )
    }

    fun getAnalogClockStyle(context: Context): ClockTheme {
        // Matches the stored clockStyle text exactly; any other value, including an unset one,
        // falls back to the first style.
        return when (ModulePrefs(context).clockStyle) {
            "Analog 1" -> analogClockStyle1()
            "Analog 2" -> analogClockStyle2()
            "Analog 3" -> analogClockStyle3()
            else -> analogClockStyle1()
        }
    }


    /**
     * Plain dial with full degree marks and arabic hour numbers in alternate disposition, and no
     * progress arc, center, border or seconds needle. Colors come from the host.stjin.cometin R
     * class, not this module's R.
     */
    fun analogClockStyle1(): ClockTheme {
        return ClockTheme.ClockThemeBuilder()
            // show hours progress ?
            .showHoursProgress(false)

            // set needle's color
            .setMinutesNeedleColor(host.stjin.cometin.R.color.md_white_1000)
            .setHoursNeedleColor(host.stjin.cometin.R.color.md_white_1000)

            // show degrees ?
            .showDegrees(
                true,
                host.stjin.cometin.R.color.md_white_1000,
                ClockDegreeStep.full
            )

            // show center circle ?
            .showCenter(false)

            // show border circle ?
            .showBorder(false)

            // show hours values ?
            .showHoursValues(
                true,
                ClockValueType.arabic,
                ClockValueDisposition.alternate
            )

            // show minutes values ?
            .showMinutesValues(
                false,
                0.2f
            )

            // show seconds needle ?
            .showSecondsNeedle(false)
            .build()
    }

    /**
     * Minimal dial showing only the two needles and a white hours-progress arc; degree marks, hour
     * numbers, minute values, center and border are all hidden.
     */
    fun analogClockStyle2(): ClockTheme {
        return ClockTheme.ClockThemeBuilder()

            // show hours progress ? set the color progress
            .showHoursProgress(true, host.stjin.cometin.R.color.md_white_1000)

            // set needle's color
            .setMinutesNeedleColor(host.stjin.cometin.R.color.md_white_1000)
            .setHoursNeedleColor(host.stjin.cometin.R.color.md_white_1000)

            // show degrees ?
            .showDegrees(false)

            // show center circle ?
            .showCenter(false)

            // show border circle ?
            .showBorder(false)

            // show hours values ?
            .showHoursValues(
                false,
                ClockValueType.none,
                ClockValueDisposition.regular
            )

            // show minutes values ?
            .showMinutesValues(
                false,
                0.4f
            )

            // show seconds needle ?
            .showSecondsNeedle(false)
            .build()
    }

    /**
     * Most detailed dial: circle degree marks, a center circle, roman hour numbers, minute values
     * at 0.4f and a grayish seconds needle, still without a border.
     */
    fun analogClockStyle3(): ClockTheme {
        return ClockTheme.ClockThemeBuilder()

            // show hours progress ?
            .showHoursProgress(false)

            // set needle's color
            .setMinutesNeedleColor(host.stjin.cometin.R.color.md_white_1000)
            .setHoursNeedleColor(host.stjin.cometin.R.color.md_white_1000)

            // show degrees ?
            .showDegrees(
                true,
                ClockDegreeType.circle
            )

            // show center circle ?
            .showCenter(true)

            // show border circle ?
            .showBorder(false)

            // show hours values ?
            .showHoursValues(
                true,
                ClockValueType.roman
            )

            // show minutes values ?
            .showMinutesValues(
                true,
                0.4f
            )

            // show seconds needle ?
            .showSecondsNeedle(true, host.stjin.cometin.R.color.grayish)
            .build()
    }
}
