// Completes an outside library, the weather API client that the first commit holds in part and
// that no registry here serves: only the members the app uses.
package com.kwabenaberko.openweathermaplib.model.common

import com.google.gson.annotations.SerializedName

/**
 * The main readings of a reply, in the asked units.
 */
class Main {
    var temp: Double? = null
    @SerializedName("temp_min")
    var tempMin: Double? = null
    @SerializedName("temp_max")
    var tempMax: Double? = null
}
