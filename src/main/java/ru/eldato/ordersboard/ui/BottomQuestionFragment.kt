package ru.eldato.ordersboard.ui

/**
 * Argument keys; the caller and the fragment must share these constants.
 */
const val ARG_HEADER = "messageHeader"
const val ARG_MESSAGE = "messageText"
const val ARG_BUTTON = "buttonText"
const val ARG_POSITIVE_BUTTON = "buttonYesText"
const val ARG_NEGATIVE_BUTTON = "buttonNoText"
const val ARG_ICON_RES = "iconRes"
