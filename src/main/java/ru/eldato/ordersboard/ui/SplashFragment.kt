/*
 * Holds no state or logic: it inflates fragment_splash without attaching it, leaving that to the
 * fragment manager, and newInstance simply constructs it.
 */
package ru.eldato.ordersboard.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.eldato.ordersboard.R

/**
 * Shown by StartActivity until the device state is known.
 */
class SplashFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    companion object {
        fun newInstance() = SplashFragment()
    }
}
