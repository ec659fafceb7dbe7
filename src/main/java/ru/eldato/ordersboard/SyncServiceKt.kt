package ru.eldato.ordersboard

/**
 * Суффикс для отправки Broadcast-сообщений.
 */
const val BROADCAST_UPDATE = "UPDATE"
