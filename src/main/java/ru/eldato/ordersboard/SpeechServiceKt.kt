package ru.eldato.ordersboard

internal const val ACTION_SPEECH = "ru.eldato.ordersboard_action.SPEECH"

internal const val EXTRA_TEXT = "ru.eldato.ordersboard_extra.TEXT"

internal const val EXTRA_LANG = "ru.eldato.ordersboard_extra.LANG"

internal const val EXTRA_VOICE = "ru.eldato.ordersboard_extra.VOICE"

internal const val EXTRA_LIST = "ru.eldato.ordersboard_extra.LIST"

// API для скачивающей речевой службы
// The system property "ordersboard.serviceHost" points it at another server.
internal val SERVICE_HOST: String get() = System.getProperty("ordersboard.serviceHost") ?: "https://speech-host.example/speech"
