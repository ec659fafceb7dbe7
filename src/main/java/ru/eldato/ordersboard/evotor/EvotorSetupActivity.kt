/*
 * Shows the setup screen: inflates the activity layout and places a new MenuFragment into the
 * screen container each time the activity is created.
 */
package ru.eldato.ordersboard.evotor

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.eldato.ordersboard.R
import ru.eldato.ordersboard.ui.MenuFragment

class EvotorSetupActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_evotor_setup)
    val fragmentManager = supportFragmentManager
    val ft = fragmentManager.beginTransaction()
    ft.add(R.id.screen, MenuFragment.newInstance())
    ft.commit()
  }
}
