// Completes an outside library, the weather API client that the first commit holds in part and
// that no registry here serves: only the members the app uses.
package com.kwabenaberko.openweathermaplib.constant

/**
 * Language codes the weather API writes its descriptions in.
 */
object Lang {
    const val ENGLISH = "en"

    /** Every code the API accepts; OpenWeatherMapHelper.setLang refuses any other. */
    val SUPPORTED = setOf(
        "af", "al", "ar", "az", "bg", "ca", "cz", "da", "de", "el", "en", "eu", "fa", "fi", "fr", "gl",
        "he", "hi", "hr", "hu", "id", "it", "ja", "kr", "la", "lt", "mk", "no", "nl", "pl", "pt", "pt_br",
        "ro", "ru", "sv", "se", "sk", "sl", "sp", "es", "sr", "th", "tr", "ua", "uk", "vi", "zh_cn", "zh_tw", "zu"
    )
}
