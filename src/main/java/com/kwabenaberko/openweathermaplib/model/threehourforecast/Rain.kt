/*
 * Rain volume holder, inheriting the nullable "3h" field from Precipitation unchanged.
 */
package com.kwabenaberko.openweathermaplib.model.threehourforecast

class Rain : Precipitation()
