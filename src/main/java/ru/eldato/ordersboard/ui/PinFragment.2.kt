package ru.eldato.ordersboard.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import ru.eldato.ordersboard.R

private const val PIN = "pin"

class PinFragment : TVFragment() {

    private lateinit var tvPIN: TextView

    private var pin: String? = null

    private lateinit var bClose: Button

    private lateinit var qrCodeView: QRCodeView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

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
        arguments?.let {
            // The key must match the one newInstance writes. The value is only a bundle key for
            // the PIN, not a phone number.
            pin = it.getString(Intent.EXTRA_PHONE_NUMBER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvPIN = view.findViewById(R.id.tvPIN)
        bClose = view.findViewById(R.id.bClose)
        tvPIN.text = pin
        qrCodeView = view.findViewById(R.id.qrCodeView)
        pin?.let {
            val urlSite = requireContext().getString(R.string.url_site)
            qrCodeView.setQRCodeContents("$urlSite?pin=$it")
        }
        bClose.setOnClickListener {
            // Re-evaluating the state lets StartActivity replace this screen once the device is
            // linked.
            viewModel.checkState()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(pin: String?) =
            PinFragment().apply {
                arguments = Bundle().apply {
                    putString(Intent.EXTRA_PHONE_NUMBER, pin)
                }
            }
    }
}
