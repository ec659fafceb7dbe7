/*
 * Start-flow destinations; lastState reads them by ordinal, so order matters.
 */
package ru.eldato.ordersboard.ui

enum class StateResult { BOARD, PIN, MENU, KITCHEN }
