/*
 * Shared unit-system strings for metric and imperial measurements.
 */
package com.kwabenaberko.openweathermaplib.constant

object Units {
    /**
     * UNITS_METRIC
     */
    val METRIC: String = "metric"

    /**
     * UNITS_IMPERIAL
     */
    val IMPERIAL: String = "imperial"
}
