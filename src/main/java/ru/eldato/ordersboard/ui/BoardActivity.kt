/*
 * Hosts the board screen with two ItemsFragment panes. When isPower() holds and the activity runs
 * on the customer screen, the window has no title, is full-screen and hides navigation in sticky
 * immersive mode. On destroy, the activity records StateResult.BOARD under "lastState" in the
 * default shared preferences.
 */
package ru.eldato.ordersboard.ui

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.fragment.app.commit
import androidx.preference.PreferenceManager
import ru.evotor.framework.device.display.DisplayApi
import ru.eldato.ordersboard.R
import ru.eldato.ordersboard.isPower

class BoardActivity : AppCompatActivity() {

    val viewModel: BoardViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isPower()) {
            if (DisplayApi.isActivityOnCustomerScreen(this)) {
                // Android requires requestWindowFeature before setContentView below, or it throws.
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }


        setContentView(R.layout.activity_board)

        // Two ItemsFragment instances, 0 in the left pane and 1 in the right. After recreation the
        // fragment manager has restored them.
        if (savedInstanceState == null) supportFragmentManager.commit {
            add(R.id.leftScreen, ItemsFragment.newInstance(0))
            add(R.id.rightScreen, ItemsFragment.newInstance(1))
        }

    }

    override fun onStart() {
        super.onStart()

        if (isPower()) {
            if (DisplayApi.isActivityOnCustomerScreen(this)) {
                // This is applied on every start, so the flags come back each time the activity
                // returns to the foreground.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }

    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            // The state is saved as an ordinal, so reordering the StateResult constants changes
            // what stored values mean.
            putInt("lastState", StateResult.BOARD.ordinal)
        }

        super.onDestroy()
    }

    private fun enableLock() {
        window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)

        startLockTask()
    }
}
