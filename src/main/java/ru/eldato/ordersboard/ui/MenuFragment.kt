/*
 * Builds the start menu: it inflates the layout, shows or hides buttons by device type, and wires
 * each button to the shared StartViewModel, to another activity or to a fragment transaction. The
 * view model is scoped to the host activity, so pin requests, board clearing and slot arrival are
 * state that any other fragment of the same activity also sees. While the fragment is resumed, a
 * broadcast receiver listens for API error broadcasts and shows each one in a bottom sheet. The
 * receiver is registered in onResume and unregistered in onPause, so those two calls must stay
 * paired.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ru.eldato.ordersboard.API_ERROR
import ru.eldato.ordersboard.R
import ru.eldato.ordersboard.evotor.SettingsActivity
import ru.eldato.ordersboard.isEvotor
import ru.eldato.ordersboard.isTV

class MenuFragment : Fragment() {

  private val viewModel: StartViewModel by activityViewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_menu, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val btnPin: AppCompatButton = view.findViewById(R.id.buttonPin)
    val btnConnect: AppCompatButton = view.findViewById(R.id.buttonConnect)
    val btnBoard: AppCompatButton = view.findViewById(R.id.buttonBoard)
    val btnKitchen: AppCompatButton = view.findViewById(R.id.buttonKitchen)
    val btnClear: AppCompatButton = view.findViewById(R.id.buttonClear)
    val versionName: TextView = view.findViewById(R.id.versionName)
    val installQR: LinearLayout = view.findViewById(R.id.installQR)

    // The version label is built by passing a literal into the labelVersion format string.
    versionName.text = getString(R.string.labelVersion, "1.04-37")
    // На Андроид ТВ скрываем подключение, очистку доски, кухню и настройки Эвотора, показываем QR для установки
    context?.let { if (it.isTV()) {
        btnConnect.visibility = View.GONE
        btnClear.visibility = View.GONE
        btnKitchen.visibility = View.GONE
        // fragment_menu must contain evotorPrefferences.
        view.findViewById<AppCompatButton>(R.id.evotorPrefferences).visibility = View.GONE
        installQR.visibility = View.VISIBLE
    }}

    // На Эвоторе скрываем ПИН устройства и кухню, показываем настройки Эвотора
    context?.let { if (it.isEvotor()) {
        btnPin.visibility = View.GONE
        btnKitchen.visibility = View.GONE
        view.findViewById<AppCompatButton>(R.id.evotorPrefferences).visibility = View.VISIBLE
    }}
    btnPin.setOnClickListener {
        viewModel.getDevicePIN()
    }
    btnBoard.setOnClickListener {
        startActivity(Intent(activity, BoardActivity::class.java))
    }
    btnKitchen.setOnClickListener {
        startActivity(Intent(activity, KitchenActivity::class.java))
    }
    btnConnect.setOnClickListener {
        // Swaps the screen container for ConnectFragment and pushes it on the back stack so Back
        // returns to this menu; the click is ignored when the fragment has no activity.
        val mgr = activity?.supportFragmentManager
        if (mgr != null) {
            val tx = mgr.beginTransaction()
            tx.replace(R.id.screen, ConnectFragment.newInstance())
            tx.addToBackStack("connect")
            tx.commit()
        }
    }
    btnClear.setOnClickListener {
        activity?.supportFragmentManager?.let {
            // clearBoard runs only from the dialog's positive action, so the board is cleared only
            // after the user confirms; without a fragment manager no dialog appears.
            BottomQuestionFragment.newInstance(
                getString(R.string.titleClearBoard),
                getString(R.string.txtClearBoard),
                getString(R.string.buttonClear),
                getString(R.string.buttonNo)
            ).setPositiveAction {
                viewModel.clearBoard()
            }.show(it, "clearRequest")
        }
    }
    view.findViewById<AppCompatButton>(R.id.evotorPrefferences).setOnClickListener {
        startActivity(Intent(activity, SettingsActivity::class.java))
    }
    // При получении слота открываем доску
    viewModel.slotItems.observeNew(viewLifecycleOwner) { slot ->
        if (slot != null) {
          startActivity(Intent(activity, BoardActivity::class.java))
        }
    }
  }

    override fun onResume() {
        super.onResume()
        // The action is the fixed package prefix plus API_ERROR, and the same receiver object is
        // registered here so that onPause can unregister it.
        activity?.registerReceiver(receiver, IntentFilter("ru.eldato.ordersboard_$API_ERROR"))
    }

    override fun onPause() {
        // Unregistered before super.onPause, mirroring registration after super.onResume;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        activity?.unregisterReceiver(receiver)
        super.onPause()
    }

    /**
     * Created once per fragment instance, so the identical object is registered and unregistered
     * on every resume and pause cycle.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A broadcast without a status puts -1 into the error title, and a missing message
            // falls back to the generic unknown-error text.
            val status = intent.getIntExtra("status", -1)
            val message = intent.getStringExtra("message") ?: getString(R.string.msgUnknownError)
            activity?.supportFragmentManager?.let {
                BottomQuestionFragment.newInstance(
                    getString(R.string.titleError, status),
                    message,
                    "",
                    getString(R.string.buttonUnderstand)
                ).show(it, "apiError")
            }
        }
    }

  companion object {
    fun newInstance() = MenuFragment()
  }
}
