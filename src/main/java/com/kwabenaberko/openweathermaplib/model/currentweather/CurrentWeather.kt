package com.kwabenaberko.openweathermaplib.model.currentweather

import com.kwabenaberko.openweathermaplib.model.common.Main
import com.kwabenaberko.openweathermaplib.model.common.Weather

/**
 * The current weather of one place, as the API's /weather reply gives it.
 */
class CurrentWeather {
    var weather: List<Weather>? = null
    var main: Main? = null
    var name: String? = null
    var cod: Int? = null
}
