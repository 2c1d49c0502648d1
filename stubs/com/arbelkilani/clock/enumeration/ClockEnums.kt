// Stand-in for the Clock view library's enumerations (com.arbelkilani.clock, not served by any
// registry): only the values the ambient display's clock themes name.
package com.arbelkilani.clock.enumeration

/** How many degree marks the dial gets: full = one per minute (60). */
enum class ClockDegreeStep(val marks: Int) { full(60) }

/** Shape of the degree marks. */
enum class ClockDegreeType { circle }

/** How the hour numbers are written. */
enum class ClockValueType { none, arabic, roman }

/** Which hour numbers are written: every hour, or every other hour. */
enum class ClockValueDisposition { regular, alternate }
