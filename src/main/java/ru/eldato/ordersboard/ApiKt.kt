@file:JvmName("ApiKt")

package ru.eldato.ordersboard

// The system property "ordersboard.host" points the API at another server.
internal val HOST: String get() = System.getProperty("ordersboard.host") ?: "https://api.queue-display.example"
internal const val BEARER = "YOUR_API_TOKEN"

/**
 * Api appends this to "ru.eldato.ordersboard_" to build the error broadcast action.
 */
const val API_ERROR = "API_ERROR"
