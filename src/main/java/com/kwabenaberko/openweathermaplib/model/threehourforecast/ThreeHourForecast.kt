// Completes an outside library, the weather API client that the first commit holds in part and
// that no registry here serves: only the members the app uses.
package com.kwabenaberko.openweathermaplib.model.threehourforecast

/**
 * A forecast in three-hour steps; the app asks for none, and ThreeHourForecastCallback names it.
 */
class ThreeHourForecast
