// Stand-in for the Clock view library's theme (com.arbelkilani.clock, not served by any
// registry), written from its callers: which parts of the dial are drawn, with colours given as
// colour resource ids (0 = the clock's own colour).
package com.arbelkilani.clock.model

import com.arbelkilani.clock.enumeration.ClockDegreeStep
import com.arbelkilani.clock.enumeration.ClockDegreeType
import com.arbelkilani.clock.enumeration.ClockValueDisposition
import com.arbelkilani.clock.enumeration.ClockValueType

class ClockTheme private constructor(builder: ClockThemeBuilder) {
    val showHoursProgress = builder.showHoursProgress
    val hoursProgressColor = builder.hoursProgressColor
    val minutesNeedleColor = builder.minutesNeedleColor
    val hoursNeedleColor = builder.hoursNeedleColor
    val showDegrees = builder.showDegrees
    val degreesColor = builder.degreesColor
    val degreeStep = builder.degreeStep
    val degreeType = builder.degreeType
    val showCenter = builder.showCenter
    val showBorder = builder.showBorder
    val showHoursValues = builder.showHoursValues
    val valueType = builder.valueType
    val valueDisposition = builder.valueDisposition
    val showMinutesValues = builder.showMinutesValues
    val minutesValuesFactor = builder.minutesValuesFactor
    val showSecondsNeedle = builder.showSecondsNeedle
    val secondsNeedleColor = builder.secondsNeedleColor

    class ClockThemeBuilder {
        internal var showHoursProgress = false
        internal var hoursProgressColor = 0
        internal var minutesNeedleColor = 0
        internal var hoursNeedleColor = 0
        internal var showDegrees = false
        internal var degreesColor = 0
        internal var degreeStep = ClockDegreeStep.full
        internal var degreeType: ClockDegreeType? = null
        internal var showCenter = false
        internal var showBorder = false
        internal var showHoursValues = false
        internal var valueType = ClockValueType.none
        internal var valueDisposition = ClockValueDisposition.regular
        internal var showMinutesValues = false
        internal var minutesValuesFactor = 0f
        internal var showSecondsNeedle = false
        internal var secondsNeedleColor = 0

        fun showHoursProgress(show: Boolean) = apply { showHoursProgress = show }
        fun showHoursProgress(show: Boolean, color: Int) = apply { showHoursProgress = show; hoursProgressColor = color }
        fun setMinutesNeedleColor(color: Int) = apply { minutesNeedleColor = color }
        fun setHoursNeedleColor(color: Int) = apply { hoursNeedleColor = color }
        fun showDegrees(show: Boolean) = apply { showDegrees = show }
        fun showDegrees(show: Boolean, color: Int, step: ClockDegreeStep) = apply { showDegrees = show; degreesColor = color; degreeStep = step }
        fun showDegrees(show: Boolean, type: ClockDegreeType) = apply { showDegrees = show; degreeType = type }
        fun showCenter(show: Boolean) = apply { showCenter = show }
        fun showBorder(show: Boolean) = apply { showBorder = show }
        fun showHoursValues(show: Boolean, type: ClockValueType) = apply { showHoursValues = show; valueType = type }
        fun showHoursValues(show: Boolean, type: ClockValueType, disposition: ClockValueDisposition) =
            apply { showHoursValues = show; valueType = type; valueDisposition = disposition }
        /** factor: the minute numbers' size as a part of the hour numbers' size. */
        fun showMinutesValues(show: Boolean, factor: Float) = apply { showMinutesValues = show; minutesValuesFactor = factor }
        fun showSecondsNeedle(show: Boolean) = apply { showSecondsNeedle = show }
        fun showSecondsNeedle(show: Boolean, color: Int) = apply { showSecondsNeedle = show; secondsNeedleColor = color }
        fun build() = ClockTheme(this)
    }
}
