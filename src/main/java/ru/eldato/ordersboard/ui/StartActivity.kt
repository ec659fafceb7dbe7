/*
 * Sets up the start flow: on first creation it shows a splash screen and asks the view model which
 * state to enter. Each state result first puts up the menu, then requests a PIN or opens the board
 * or kitchen activity on top.
 */
package ru.eldato.ordersboard.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import ru.eldato.ordersboard.R
import ru.eldato.ordersboard.ThisApp

class StartActivity : AppCompatActivity() {

    private val viewModel: StartViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // Device setup and the splash screen run only on first creation; after recreation the
        // fragment manager restores the current screen itself.
        if (savedInstanceState == null) {
            (application as ThisApp).initDevice()
            supportFragmentManager.beginTransaction().apply {
                add(R.id.screen, SplashFragment.newInstance())
                commit()
            }
        }

        // observeNew skips the result the surviving view model still holds, so recreation does not
        // open the board or kitchen again.
        viewModel.stateResult.observeNew(
            this
        ) {
            when (it) {
                StateResult.PIN -> {
                    menuShow()
                    viewModel.getDevicePIN()
                }
                StateResult.MENU -> menuShow()
                StateResult.BOARD -> {
                    menuShow()
                    startActivity(Intent(this, BoardActivity::class.java))
                }
                StateResult.KITCHEN -> {
                    menuShow()
                    startActivity(Intent(this, KitchenActivity::class.java))
                }
            }
        }

        viewModel.pin.observeNew(
            this
        ) {
            if (!it.isNullOrEmpty()) {
                supportFragmentManager.beginTransaction().apply {
                    // Put on the back stack, so Back returns to the menu shown just before.
                    replace(R.id.screen, PinFragment.newInstance(it))
                    addToBackStack("pin")
                    commit()
                }
            }
        }

        // Only on first creation: after recreation the fragment manager has restored the screens.
        if (savedInstanceState == null) viewModel.checkState()
    }

    /**
     * Not on the back stack: the menu becomes the base screen.
     */
    private fun menuShow() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.screen, MenuFragment.newInstance())
            commit()
        }
    }
}
