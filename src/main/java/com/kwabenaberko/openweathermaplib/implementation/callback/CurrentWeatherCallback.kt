/*
 * Receives a current-weather result, a nullable value on success or a throwable on failure.
 */
package com.kwabenaberko.openweathermaplib.implementation.callback

import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather

interface CurrentWeatherCallback {
    fun onSuccess(currentWeather: CurrentWeather?)
    fun onFailure(throwable: Throwable?)
}
