/*
 * Builds a bottom-sheet question dialog whose texts travel in the fragment arguments under the
 * ARG_ keys. newInstance writes the texts, and onViewCreated reads them back into the title,
 * message and two buttons. The positive callback is a plain field set through setPositiveAction,
 * kept only in this instance rather than in the arguments. Callers therefore set it on the same
 * instance they show.
 */
package ru.eldato.ordersboard.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.eldato.ordersboard.R

const val ARG_HEADER = "messageHeader"
const val ARG_MESSAGE = "messageText"
const val ARG_BUTTON = "buttonText"
const val ARG_POSITIVE_BUTTON = "buttonYesText"
const val ARG_NEGATIVE_BUTTON = "buttonNoText"
const val ARG_ICON_RES = "iconRes"

/**
 * Bottom sheet with a title, a message and buttons. An empty positive text shows no positive
 * button; the other button only closes the sheet. A non-empty debug text shows under the message.
 */
class BottomQuestionFragment : BottomSheetDialogFragment() {

    private var positiveAction: (() -> Unit)? = null

    /**
     * Returns this fragment, so the call can be chained after newInstance.
     */
    fun setPositiveAction(action: () -> Unit) = apply { positiveAction = action }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<TextView>(R.id.questionTitle).text = args.getString(ARG_HEADER)
        view.findViewById<TextView>(R.id.questionMessage).text = args.getString(ARG_MESSAGE)
        view.findViewById<Button>(R.id.buttonPositive).apply {
            text = args.getString(ARG_POSITIVE_BUTTON)
            // The check reads the text just set; a missing or empty argument leaves it empty,
            // which hides the button.
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                // The action runs before the sheet closes; with no action set, the button only
                // dismisses.
                positiveAction?.invoke()
                dismiss()
            }
        }
        view.findViewById<Button>(R.id.buttonNegative).apply {
            // If negativeText is "" and buttonText is "OK", the button shows "OK"; a negativeText
            // of "No" wins over buttonText. When both are empty, the button stays visible with no
            // text.
            text = args.getString(ARG_NEGATIVE_BUTTON).orEmpty().ifEmpty { args.getString(ARG_BUTTON) }
            setOnClickListener { dismiss() }
        }
    }

    companion object {
        fun newInstance(
            title: String,
            message: String,
            positiveText: String = "",
            negativeText: String = "",
            debug: String = "",
            buttonText: String = ""
        ) = BottomQuestionFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_HEADER, title)
                // For example, message "Failed" with debug "code 5" becomes "Failed", then a blank
                // line, then "code 5".
                putString(ARG_MESSAGE, if (debug.isEmpty()) message else "$message\n\n$debug")
                putString(ARG_POSITIVE_BUTTON, positiveText)
                putString(ARG_NEGATIVE_BUTTON, negativeText)
                putString(ARG_BUTTON, buttonText)
            }
        }
    }
}
