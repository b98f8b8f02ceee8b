package framework.base.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import framework.base.R

/**
 * A question with up to two answers. Call generate first, because every setter looks up views in
 * the layout that generate sets; a button shows only once it is named. A tap on a button hands
 * LEFT or RIGHT to the listener and closes the dialog; back or a tap outside closes it without
 * an answer.
 */
class DecisionDialog(val context: Context, val listener: (Int) -> Unit) {

    val dialog = Dialog(context)

    companion object {
        val LEFT = 1
        val RIGHT = 2
    }

    fun generate(): DecisionDialog {
        dialog.setContentView(R.layout.dialog_decision)
        // Width is 90% of the screen; height wraps the content.
        dialog.window!!.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT)

        dialog.findViewById<Button>(R.id.buttonLeft).setOnClickListener {
            listener.invoke(LEFT)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.buttonRight).setOnClickListener {
            listener.invoke(RIGHT)
            dialog.dismiss()
        }
        return this
    }

    fun setButtonLeftName(text: String): DecisionDialog {
        dialog.findViewById<Button>(R.id.buttonLeft).visibility = View.VISIBLE
        dialog.findViewById<Button>(R.id.buttonLeft).text = text
        return this
    }

    fun setButtonLeftName(text: Int): DecisionDialog = setButtonLeftName(context.getString(text))

    fun setButtonRightName(text: String): DecisionDialog {
        dialog.findViewById<Button>(R.id.buttonRight).visibility = View.VISIBLE
        dialog.findViewById<Button>(R.id.buttonRight).text = text
        return this
    }

    fun setButtonRightName(text: Int): DecisionDialog = setButtonRightName(context.getString(text))

    fun setTitle(text: String): DecisionDialog {
        dialog.findViewById<TextView>(R.id.textViewTitle).visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.textViewTitle).text = text
        return this
    }

    fun setTitle(text: Int): DecisionDialog = setTitle(context.getString(text))

    fun setMessage(text: String): DecisionDialog {
        dialog.findViewById<TextView>(R.id.textViewMessage).visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.textViewMessage).text = text
        return this
    }

    fun setMessage(text: Int): DecisionDialog = setMessage(context.getString(text))

    fun show() {
        dialog.show()
    }
}
