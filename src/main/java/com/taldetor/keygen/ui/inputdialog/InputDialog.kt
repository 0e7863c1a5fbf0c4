/*
 * A count prompt on AlertDialog: onCreate sets the view and OK button, lets the base class build
 * the layout, then takes over the button's click.
 */
package com.taldetor.keygen.ui.inputdialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import com.taldetor.keygen.R

/**
 * Asks how many passwords to make. Text that is no number is refused and the dialog stays open.
 */
class InputDialog(context: Context, private val listener: Listener) : AlertDialog(context) {

    interface Listener {
        fun onCountEntered(count: Int)
    }

    private val input = EditText(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        input.inputType = InputType.TYPE_CLASS_NUMBER
        setTitle(R.string.password_count)
        setView(input)
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> }
        // Must follow setView and setButton, which it lays out, and precede getButton, which is
        // null until then.
        super.onCreate(savedInstanceState)
        // Replaces the button's own listener, which would always close the dialog.
        getButton(BUTTON_POSITIVE).setOnClickListener {
            // This is null for empty text or a number past Int range, such as "99999999999"; zero
            // or "1001" still reach the listener.
            val count = input.text.toString().toIntOrNull()
            if (count == null) {
                Toast.makeText(context, R.string.incorrect_value, Toast.LENGTH_SHORT).show()
            } else {
                listener.onCountEntered(count)
                dismiss()
            }
        }
    }
}
