// Completes an outside library, the weather API client that the first commit holds in part and
// that no registry here serves: only the members the app uses.
package com.kwabenaberko.openweathermaplib.model.common

/**
 * One weather condition of a reply: the description in the asked language and the icon code that
 * names its picture.
 */
class Weather {
    var description: String? = null
    var icon: String? = null
}
