/*
 * Lets the user enter a six-character PIN and asks the activity-scoped StartViewModel to connect
 * with it, from either the button or the keyboard Done action. It observes slotInfo: a non-null
 * slot pops the back stack and starts BoardActivity, and a null one clears the input. While
 * resumed, a receiver shows API error broadcasts in a bottom dialog.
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
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.google.android.material.textfield.TextInputEditText
import ru.eldato.ordersboard.API_ERROR
import ru.eldato.ordersboard.R

class ConnectFragment : Fragment() {
    /**
     * Scoped to the host activity, so the slotInfo observed below belongs to the same model
     * instance that receives connectDevice.
     */
    private val viewModel: StartViewModel by activityViewModels()

    // === ловим ERROR ===
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A broadcast without a status gives -1, and that value still goes into the error
            // title.
            val status = intent.getIntExtra("status", -1)
            val message = intent.getStringExtra("message") ?: getString(R.string.msgUnknownError)
            val debug = intent.getStringExtra("debug")

            // If the fragment is no longer attached to an activity when the broadcast arrives, no
            // dialog is shown.
            val fm: FragmentManager? = activity?.supportFragmentManager
            fm?.let {
                BottomQuestionFragment.newInstance(
                    title = getString(R.string.titleError, status),
                    message = message,
                    debug = "",
                    buttonText = getString(R.string.buttonUnderstand)
                ).show(it, "apiError")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnConnect = view.findViewById<AppCompatButton>(R.id.buttonConnect)
        val inputPin = view.findViewById<TextInputEditText>(R.id.inputPin)

        btnConnect.setOnClickListener {
            val pin = inputPin.text.toString()
            // Any other length, including an empty field, is ignored without feedback.
            if (pin.length == 6) viewModel.connectDevice(pin)
        }

        // Enter -> отправка
        inputPin.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val pin = v.text.toString()
                if (pin.length == 6) viewModel.connectDevice(pin)
            }
            // Returns true for every action, so the editor event counts as handled even when it
            // was not Done.
            true
        }

        viewModel.slotInfo.observeNew(viewLifecycleOwner) { slot ->
            if (slot != null) {
                // на успех - закрываем backstack если есть и переходим в BoardActivity
                activity?.supportFragmentManager?.popBackStack()
                val intent = Intent(activity, BoardActivity::class.java)
                startActivity(intent)
            } else {
                // иначе очищаем поле
                inputPin.text?.clear()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only broadcasts whose action is exactly the package prefix joined with API_ERROR reach
        // the receiver.
        val filter = IntentFilter("ru.eldato.ordersboard_$API_ERROR")
        activity?.registerReceiver(receiver, filter)
    }

    override fun onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay symmetric.
        activity?.unregisterReceiver(receiver)
        super.onPause()
    }

    companion object {
        fun newInstance(): ConnectFragment {
            return ConnectFragment()
        }
    }
}
