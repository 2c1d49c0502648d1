/*
 * Maps the JSON "3h" field to a Double, left null when absent.
 */
package com.kwabenaberko.openweathermaplib.model.threehourforecast

import com.google.gson.annotations.SerializedName

open class Precipitation {
    @SerializedName("3h")
    var `3h`: Double? = null
}
