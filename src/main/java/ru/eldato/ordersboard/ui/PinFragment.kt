/*
 * Shows a device pin passed in through fragment arguments, both as text and as a QR code of the
 * site URL with the pin as a query parameter. The close button asks the activity-scoped
 * StartViewModel to recheck state, and once slot info arrives the action bar gets an up arrow.
 * While the fragment is resumed, an update broadcast pops this fragment off the back stack and
 * opens the board activity.
 */
package ru.eldato.ordersboard.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import ru.eldato.ordersboard.BROADCAST_UPDATE
import ru.eldato.ordersboard.R

private const val PIN = "pin"

class PinFragment : Fragment() {
  /**
   * Read once in onCreate from the arguments; it stays null when the fragment was created without
   * arguments.
   */
  private var pin: String? = null

  private val viewModel: StartViewModel by activityViewModels()

  private lateinit var bClose: Button

  private lateinit var qrCodeView: QRCodeView

  override fun onActivityCreated(savedInstanceState: Bundle?) {
      super.onActivityCreated(savedInstanceState)

      // This runs after onViewCreated, so viewLifecycleOwner is already available and the observer
      // is removed with the view.
      viewModel.slotInfo.observe(
          viewLifecycleOwner, Observer { jsonObject ->
              if (jsonObject != null) {
                  (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
              }
          }
      )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let { pin = it.getString(PIN) }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_pin, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val tvPin: TextView = view.findViewById(R.id.pinValue)
    // Shows a row of dashes when no pin argument was given; in that case the QR code is left
    // unset.
    tvPin.text = arguments?.getString(PIN) ?: "------"
    bClose = view.findViewById(R.id.bClose)
    qrCodeView = view.findViewById(R.id.qrCodeView)
    pin?.let {
        val urlSite = requireContext().getString(R.string.url_site)
        // For pin 123456 the QR code encodes the site URL followed by ?pin=123456.
        qrCodeView.setQRCodeContents("$urlSite?pin=$it")
    }
    bClose.setOnClickListener {
        viewModel.checkState()
    }
  }

  override fun onResume() {
    super.onResume()
    // The action is this app's package name followed by an underscore and BROADCAST_UPDATE.
    context?.registerReceiver(receiver, IntentFilter(context?.packageName + "_$BROADCAST_UPDATE"))
  }

  override fun onPause() {
    context?.unregisterReceiver(receiver)
    super.onPause()
  }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            activity?.let {
                // Pops the pin screen before the board starts so that Back does not lead back to
                // it.
                it.supportFragmentManager.popBackStack()
            }
            startActivity(Intent(context, BoardActivity::class.java))
        }
    }

  companion object {
    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param pin Pin.
     * @return A new instance of fragment PinFragment.
     */
    @JvmStatic
    fun newInstance(pin: String?) =
        PinFragment().apply {
          arguments = Bundle().apply { putString(PIN, pin) }
        }
  }
}
