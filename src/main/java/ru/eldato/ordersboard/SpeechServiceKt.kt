package ru.eldato.ordersboard

private const val ACTION_SPEECH = "ru.eldato.ordersboard_action.SPEECH"

private const val EXTRA_TEXT = "ru.eldato.ordersboard_extra.TEXT"

private const val EXTRA_LANG = "ru.eldato.ordersboard_extra.LANG"

private const val EXTRA_VOICE = "ru.eldato.ordersboard_extra.VOICE"

private const val EXTRA_LIST = "ru.eldato.ordersboard_extra.LIST"

// API для скачивающей речевой службы
private const val SERVICE_HOST = "https://speech-host.example/speech"
