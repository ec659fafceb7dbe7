@file:JvmName("ApiKt")

package ru.eldato.ordersboard

private const val HOST = "https://api.queue-display.example"
private const val BEARER = "YOUR_API_TOKEN"

/**
 * Api appends this to "ru.eldato.ordersboard_" to build the error broadcast action.
 */
const val API_ERROR = "API_ERROR"
