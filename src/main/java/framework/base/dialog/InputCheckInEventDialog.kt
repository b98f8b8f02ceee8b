/*
 * Builds a modal check-in form with first-name, last-name and email fields plus a spinner for the
 * number of additional persons, prefilled from default shared preferences. generate installs the
 * layout and wires the buttons, so it must run before the setters or show, which look up views in
 * that layout. Each button calls the listener with the dialog type, a button code and a
 * JsonObject, then hides the keyboard and dismisses. Only the right button fills the object, and
 * only after its input checks pass.
 */
package framework.base.dialog

import android.app.Dialog
import android.content.Context
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.view.isVisible
import androidx.preference.PreferenceManager
import com.google.gson.JsonObject
import framework.base.R
import framework.base.view.EditTextWithClear
import framework.helper.hideKeyboard
import framework.helper.isValidEmail
import framework.helper.toast

/**
 * The listener receives the type given to generate, one of LEFT, RIGHT or BOTTOM, and the button's
 * payload.
 */
class InputCheckInEventDialog(val context: Context, val listener : (Int, Int, JsonObject) -> Unit) {

    /**
     * One Dialog per instance, shared by every method below.
     */
    val dialog = Dialog(context)

    companion object {
        // Button codes passed as the listener's second argument.
        val LEFT = 1
        val RIGHT = 2
        val BOTTOM = 3

        // JSON keys of the right button's payload.
        val FIRST_NAME = "vorname"
        val LAST_NAME = "nachname"
        val EMAIL = "email"
        val ADDITIONAL_PERSON = "anzPersonen"

        // Passed to generate and echoed back as the listener's first argument.
        val TYPE_NEW = 1
        val TYPE_EDIT = 2
    }

    fun generate(type : Int): InputCheckInEventDialog {

        // With cancelling off, the dialog closes only through a button or dismiss().
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_check_in_event)

        // A 1080 px wide screen gives 972 px.
        val width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()

        dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)

        // Only edit mode shows the bottom button, relabelled here.
        if(type == TYPE_EDIT) {
            dialog.findViewById<Button>(R.id.buttonBottom).isVisible = true
            dialog.findViewById<Button>(R.id.buttonBottom).text     = "Abmelden"
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        var email = prefs.getString("email","")

        // A stored email locks all three fields, which are still filled from the preferences
        // below. A missing key yields "", so the fields stay editable.
        if( email!!.length > 0) {
            dialog.findViewById<EditTextWithClear>(R.id.editTextFirst).isEnabled  = false
            dialog.findViewById<EditTextWithClear>(R.id.editTextSecond).isEnabled = false
            dialog.findViewById<EditTextWithClear>(R.id.editTextThird).isEnabled  = false
        }

        dialog.findViewById<EditTextWithClear>(R.id.editTextFirst).setText(prefs.getString("first_name",""))
        dialog.findViewById<EditTextWithClear>(R.id.editTextSecond).setText(prefs.getString("last_name",""))
        dialog.findViewById<EditTextWithClear>(R.id.editTextThird).setText(prefs.getString("email",""))

        val adapter = ArrayAdapter.createFromResource(
            context,
            R.array.check_in_array,
            android.R.layout.simple_spinner_item
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spinner = dialog.findViewById<AppCompatSpinner>(R.id.spinner)

        spinner.adapter = adapter

        // The bottom and left buttons send an empty JsonObject.
        dialog.findViewById<Button>(R.id.buttonBottom).setOnClickListener {
            
            val j = JsonObject()
            listener.invoke(type, BOTTOM, j)

            hideKeyboard(context, dialog.findViewById<EditTextWithClear>(R.id.editTextFirst))
            
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.buttonLeft).setOnClickListener {

            val j = JsonObject()
            listener.invoke(type, LEFT, j)

            hideKeyboard(context, dialog.findViewById<EditTextWithClear>(R.id.editTextFirst))

            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.buttonRight).setOnClickListener {

            val vorName = dialog.findViewById<EditTextWithClear>(R.id.editTextFirst)
            val nachName = dialog.findViewById<EditTextWithClear>(R.id.editTextSecond)
            val emails  = dialog.findViewById<EditTextWithClear>(R.id.editTextThird)

            // The fields are checked in order: first name, last name, email. The first empty one
            // shows a toast, and the dialog stays open. Length is checked without trimming, so a
            // field of spaces passes.
            if( vorName.text.toString().length == 0 ) {

                toast(context, "Das Feld für Vorname darf nicht leer sein.")

            } else if( nachName.text.toString().length == 0 ) {

                toast(context, "Das Feld für Nachname darf nicht leer sein.")

            } else if( emails.text.toString().length == 0 ) {

                toast(context, "Das Feld für Email darf nicht leer sein.")

            } else {

                // The format is checked only once the field is non-empty; an invalid address also
                // keeps the dialog open.
                if (!isValidEmail(emails.text.toString())) {
                    toast(context, "Bitte Email-Adresse überprüfen.")
                } else {

                    val j = JsonObject()
                    j.addProperty(FIRST_NAME, dialog.findViewById<EditTextWithClear>(R.id.editTextFirst).text.toString())
                    j.addProperty(LAST_NAME, dialog.findViewById<EditTextWithClear>(R.id.editTextSecond).text.toString())
                    j.addProperty(EMAIL, dialog.findViewById<EditTextWithClear>(R.id.editTextThird).text.toString())
                    // Stores the selected entry's text, not its position.
                    j.addProperty(ADDITIONAL_PERSON, dialog.findViewById<AppCompatSpinner>(R.id.spinner).selectedItem.toString())

                    listener.invoke(type, RIGHT, j)

                    hideKeyboard(context, dialog.findViewById<EditTextWithClear>(R.id.editTextFirst))

                    dialog.dismiss()
                }
            }
        }

        return this
    }

    /**
     * Naming a button also makes it visible.
     */
    fun setButtonLeftName(text: String): InputCheckInEventDialog {
        dialog.findViewById<Button>(R.id.buttonLeft).isVisible = true
        dialog.findViewById<Button>(R.id.buttonLeft).text     = text

        return this
    }

    fun setButtonRightName(text: String): InputCheckInEventDialog {
        dialog.findViewById<Button>(R.id.buttonRight).isVisible = true
        dialog.findViewById<Button>(R.id.buttonRight).text     = text

        return this
    }

    /**
     * The Int overloads take string resource ids.
     */
    fun setButtonLeftName(text: Int): InputCheckInEventDialog {
        dialog.findViewById<Button>(R.id.buttonLeft).isVisible = true
        dialog.findViewById<Button>(R.id.buttonLeft).text     = context.getString(text)

        return this
    }

    fun setButtonRightName(text: Int): InputCheckInEventDialog {
        dialog.findViewById<Button>(R.id.buttonRight).isVisible = true
        dialog.findViewById<Button>(R.id.buttonRight).text     = context.getString(text)

        return this
    }

    fun setTitle(text: String): InputCheckInEventDialog {
        dialog.findViewById<TextView>(R.id.textViewTitle).isVisible = true
        dialog.findViewById<TextView>(R.id.textViewTitle).text      = text

        return this
    }

    fun setTitle(text: Int): InputCheckInEventDialog {
        dialog.findViewById<TextView>(R.id.textViewTitle).isVisible = true
        dialog.findViewById<TextView>(R.id.textViewTitle).text      = context.getString(text)

        return this
    }

    fun setAnzPersonen(anzPersonen: String): InputCheckInEventDialog {

        // The string is parsed as a spinner position, so "2" selects the third entry; non-numeric
        // text throws NumberFormatException.
        dialog.findViewById<AppCompatSpinner>(R.id.spinner).setSelection(anzPersonen.toInt())

        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun show() {
        dialog.show()
    }
}
