/*
 * Shows a preference screen inflated from R.xml.preferences as the only fragment over the
 * activity's content view.
 */
package ru.eldato.ordersboard.evotor

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import ru.eldato.ordersboard.R

/**
 * Evotor settings: printSlip, printQR and powerDisplay in the default SharedPreferences.
 */
class SettingsActivity : AppCompatActivity() {

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and replacing again would build a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }
}
