package framework.base.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import framework.base.R
import framework.base.view.EditTextWithClear
import framework.helper.hideKeyboard

/**
 * Asks for one line of text. Call generate first, because every setter looks up views in the
 * layout that generate sets; a button shows only once it is named. A tap on a button hands
 * LEFT or RIGHT (the codes of DecisionDialog) and the text entered to the listener and closes the
 * dialog.
 */
class InputDialog(val context: Context, val listener: (Int, String) -> Unit) {

    val dialog = Dialog(context)

    fun generate(): InputDialog {
        dialog.setContentView(R.layout.dialog_input)
        dialog.window!!.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT)

        dialog.findViewById<Button>(R.id.buttonLeft).setOnClickListener { answer(DecisionDialog.LEFT) }
        dialog.findViewById<Button>(R.id.buttonRight).setOnClickListener { answer(DecisionDialog.RIGHT) }
        return this
    }

    private fun answer(button: Int) {
        val input = dialog.findViewById<EditTextWithClear>(R.id.editTextInput)
        listener.invoke(button, input.text.toString())
        hideKeyboard(context, input)
        dialog.dismiss()
    }

    fun setButtonLeftName(text: String): InputDialog {
        dialog.findViewById<Button>(R.id.buttonLeft).visibility = View.VISIBLE
        dialog.findViewById<Button>(R.id.buttonLeft).text = text
        return this
    }

    fun setButtonRightName(text: String): InputDialog {
        dialog.findViewById<Button>(R.id.buttonRight).visibility = View.VISIBLE
        dialog.findViewById<Button>(R.id.buttonRight).text = text
        return this
    }

    fun setTitle(text: String): InputDialog {
        dialog.findViewById<TextView>(R.id.textViewTitle).visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        dialog.findViewById<TextView>(R.id.textViewTitle).text = text
        return this
    }

    /** Prefills the input. */
    fun setText(text: String): InputDialog {
        dialog.findViewById<EditTextWithClear>(R.id.editTextInput).setText(text)
        return this
    }

    fun show() {
        dialog.show()
    }
}
