@file:JvmName("ItemsFragmentKt")

package ru.eldato.ordersboard.ui

/**
 * Bundle key shared by newInstance and onCreate. Both must use it.
 */
internal const val ARG_STATUS = "status"
