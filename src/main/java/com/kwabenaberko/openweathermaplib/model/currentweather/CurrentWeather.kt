// Completes an outside library, the weather API client that the first commit holds in part and
// that no registry here serves: only the members the app uses.
package com.kwabenaberko.openweathermaplib.model.currentweather

import com.kwabenaberko.openweathermaplib.model.common.Main
import com.kwabenaberko.openweathermaplib.model.common.Weather

/**
 * The current weather of one place, as the API's /weather reply gives it.
 */
class CurrentWeather {
    var weather: List<Weather>? = null
    var main: Main? = null
}
