// Completes an outside library, the weather API client that the first commit holds in part and
// that no registry here serves: only the members the app uses.
package com.kwabenaberko.openweathermaplib.implementation

import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.kwabenaberko.openweathermaplib.constant.Lang
import com.kwabenaberko.openweathermaplib.implementation.callback.CurrentWeatherCallback
import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Asks the OpenWeatherMap API with one API key. Requests run on their own thread; the callback is
 * called on the main thread, so it may touch views.
 */
class OpenWeatherMapHelper(private val apiKey: String) {
    private var units: String? = null
    private var lang: String? = null

    fun setUnits(units: String) {
        this.units = units
    }

    /**
     * Throws IllegalArgumentException for a language the API doesn't write in.
     */
    fun setLang(lang: String) {
        require(lang in Lang.SUPPORTED) { "Unsupported language: $lang" }
        this.lang = lang
    }

    fun getCurrentWeatherByCityName(city: String, callback: CurrentWeatherCallback) {
        val query = StringBuilder("q=").append(encode(city)).append("&appid=").append(encode(apiKey))
        units?.let { query.append("&units=").append(encode(it)) }
        lang?.let { query.append("&lang=").append(encode(it)) }
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(BASE_URL + "weather?" + query).openConnection() as HttpURLConnection
                try {
                    val code = connection.responseCode
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    if (code == HttpURLConnection.HTTP_OK) {
                        val weather = Gson().fromJson(body, CurrentWeather::class.java)
                        main.post { callback.onSuccess(weather) }
                    } else {
                        val error = Throwable(errorMessage(body) ?: "HTTP $code")
                        main.post { callback.onFailure(error) }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                main.post { callback.onFailure(e) }
            }
        }.start()
    }

    /** The API explains a refusal in the "message" of its JSON reply. */
    private fun errorMessage(body: String): String? = try {
        JsonParser.parseString(body).asJsonObject.get("message")?.asString
    } catch (e: Exception) {
        null
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        const val BASE_URL = "https://api.openweathermap.org/data/2.5/"
    }
}
