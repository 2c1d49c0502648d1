package com.kwabenaberko.openweathermaplib.model.threehourforecast

import com.google.gson.annotations.SerializedName
import com.kwabenaberko.openweathermaplib.model.common.Main
import com.kwabenaberko.openweathermaplib.model.common.Weather

/**
 * A forecast in three-hour steps, as the API's /forecast reply gives it.
 */
class ThreeHourForecast {
    var cod: String? = null
    var cnt: Int? = null
    var list: List<ThreeHourForecastWeather>? = null
}

class ThreeHourForecastWeather {
    var dt: Long? = null
    var main: Main? = null
    var weather: List<Weather>? = null
    var rain: Rain? = null
    var snow: Snow? = null
    @SerializedName("dt_txt")
    var dtTxt: String? = null
}
