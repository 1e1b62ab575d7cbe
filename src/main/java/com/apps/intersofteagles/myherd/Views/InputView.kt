/*
 * A compound input row that inflates a prompt label above an edit field and configures both once,
 * from XML attributes, at construction. After that, callers read and write the edit field as
 * trimmed text, as a double or as an int, or pick one space-separated word from it. Input mode 6
 * stops the field from taking focus. setChoices then adds a click listener that opens a list
 * dialog and writes the chosen option into the field.
 */
package com.apps.intersofteagles.myherd.Views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.apps.intersofteagles.myherd.R

class InputView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private lateinit var promptView: TextView
    private lateinit var valueView: EditText

    init {
        inflate(context, R.layout.input_view, this)
        promptView = findViewById(R.id.prompt)
        valueView = findViewById(R.id.value)

        // The typed array is recycled in finally, so it is released even if an attribute lookup
        // throws.
        val array = context.obtainStyledAttributes(attrs, R.styleable.InputView, 0, 0)
        try {
            promptView.text = array.getString(R.styleable.InputView_ivLabel)
            valueView.hint = array.getString(R.styleable.InputView_ivPlaceholder)
            // ivShowLabel defaults to true; when it is false, GONE removes the label from layout
            // so it takes no space.
            promptView.visibility = if (array.getBoolean(R.styleable.InputView_ivShowLabel, true)) View.VISIBLE else View.GONE
            // An unset ivInputMode defaults to 5 (plain text), and any value outside 0..6 also
            // falls back to plain text.
            when (array.getInt(R.styleable.InputView_ivInputMode, 5)) {
                0 -> valueView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                1 -> valueView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                2 -> valueView.inputType = InputType.TYPE_CLASS_PHONE
                3 -> valueView.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                4 -> valueView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                5 -> valueView.inputType = InputType.TYPE_CLASS_TEXT
                // Mode 6 leaves the layout's own input type in place and only blocks focus, so a
                // tap is the only way to act on the field.
                6 ->  {
                    valueView.isFocusable = false
                    valueView.isClickable = true
                }
                else -> {
                    valueView.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
        } finally {
            array.recycle()
        }
    }

    fun setValue(value: String?) {
        valueView.setText(value)
    }

    /**
     * Only this getter trims; getWord builds on it.
     */
    fun getValue(): String {
        return valueView.text.toString().trim()
    }

    fun setDoubleValue(value: Double) {
        valueView.setText(value.toString())
    }

    /**
     * Parses the raw text with no trimming, so empty or non-numeric text throws
     * NumberFormatException; getIntValue works the same way.
     */
    fun getDoubleValue(): Double {
        return valueView.text.toString().toDouble()
    }

    fun setIntValue(value: Int) {
        valueView.setText(value.toString())
    }

    fun getIntValue(): Int {
        return valueView.text.toString().toInt()
    }

    /**
     * Splits on single spaces, so "Red  Cow" gives ["Red", "", "Cow"] and getWord(1) returns "".
     * An index at or past the word count returns null.
     */
    fun getWord(index: Int): String? {
        val words = getValue().split(" ")
        return if (words.size > index) {
            words[index]
        } else{
            null
        }
    }

    fun setChoices(options: Array<String>) {
        // The dialog is built once, and each click shows that same dialog. Choosing item i writes
        // options[i] into the field, and calling this again replaces the listener.
        val dialog = AlertDialog.Builder(context).setItems(options) { _, i ->
            valueView.setText(options[i])
        }.create()
        valueView.setOnClickListener { dialog.show() }
    }

    fun setError(error: String) {
        valueView.error = error
    }

    fun focus() {
        valueView.requestFocus()
    }
}
