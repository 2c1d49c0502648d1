package com.kwabenaberko.openweathermaplib.model.common

/**
 * One weather condition of a reply: its id and group ("Clouds"), the description in the asked
 * language and the icon code that names its picture.
 */
class Weather {
    var id: Int? = null
    var main: String? = null
    var description: String? = null
    var icon: String? = null
}
