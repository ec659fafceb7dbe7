package ru.eldato.ordersboard

internal const val ACTION_NEW_ITEM = "ru.eldato.ordersboard_sdk.NEW_ITEM"

internal const val ACTION_ORDER_READY = "ru.eldato.ordersboard_sdk.ITEM_DONE"

internal const val ACTION_ORDER_REMOVE = "ru.eldato.ordersboard_sdk.ITEM_REMOVE"

internal const val ACTION_RESPONSE = "ru.eldato.ordersboard_sdk.REPORT"
