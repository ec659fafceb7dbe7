/*
 * A view model with no state, obtained by BoardActivity through viewModels().
 */
package ru.eldato.ordersboard.ui

import androidx.lifecycle.ViewModel

class BoardViewModel : ViewModel() {
}
