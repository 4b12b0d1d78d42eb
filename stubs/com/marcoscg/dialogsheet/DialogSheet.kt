// Replacement for the DialogSheet library (com.marcoscg.dialogsheet), which no registry serves: a
// bottom sheet dialog (Material's BottomSheetDialog) with a title, a message, an optional view of
// the caller's layout and up to two buttons, with the members the app calls.
package com.marcoscg.dialogsheet

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog

class DialogSheet(context: Context?) {

    private val context: Context = requireNotNull(context) { "DialogSheet needs a Context" }
    private val dialog = BottomSheetDialog(this.context)
    private val padding = dp(24)

    private val titleView = TextView(this.context).apply {
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        visibility = View.GONE
    }
    private val messageView = TextView(this.context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setPadding(0, dp(8), 0, 0)
        visibility = View.GONE
    }
    private val viewContainer = FrameLayout(this.context)
    private val negativeButton = button()
    private val positiveButton = button()
    private var coloredNavigationBar = false

    /** The view inflated by setView(layoutRes). */
    lateinit var inflatedView: View
        private set

    private val content = LinearLayout(this.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, dp(8))
        setBackgroundColor(themeColor(android.R.attr.colorBackground))
        addView(titleView)
        addView(messageView)
        addView(viewContainer)
        addView(LinearLayout(this@DialogSheet.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END
            setPadding(0, dp(8), 0, 0)
            addView(negativeButton)
            addView(positiveButton)
        })
    }

    init {
        dialog.setContentView(content)
    }

    fun setTitle(title: CharSequence?) = apply {
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setMessage(message: CharSequence?) = apply {
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Inflates layoutRes below the title and message; the result is inflatedView. */
    fun setView(layoutRes: Int) = apply {
        viewContainer.removeAllViews()
        inflatedView = LayoutInflater.from(context).inflate(layoutRes, viewContainer, false)
        viewContainer.addView(inflatedView)
    }

    /** Gives the navigation bar the sheet's background colour while the sheet is shown. */
    fun setColoredNavigationBar(colored: Boolean) = apply { coloredNavigationBar = colored }

    /** Title size in sp. */
    fun setTitleTextSize(size: Int) = apply {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

    fun setCancelable(cancelable: Boolean) = apply { dialog.setCancelable(cancelable) }

    /** The button on the right: calls listener, then dismisses the sheet if shouldDismiss. */
    fun setPositiveButton(text: CharSequence, shouldDismiss: Boolean, listener: OnPositiveClickListener?) = apply {
        setButton(positiveButton, text, shouldDismiss) { listener?.onClick(it) }
    }

    /** The button on the left of the positive one: calls listener, then dismisses if shouldDismiss. */
    fun setNegativeButton(text: CharSequence, shouldDismiss: Boolean, listener: OnNegativeClickListener?) = apply {
        setButton(negativeButton, text, shouldDismiss) { listener?.onClick(it) }
    }

    /** Text colour of both buttons, from a colour resource. */
    fun setButtonsColorRes(colorRes: Int) = apply {
        val color = ContextCompat.getColor(context, colorRes)
        positiveButton.setTextColor(color)
        negativeButton.setTextColor(color)
    }

    fun show() {
        if (coloredNavigationBar) {
            dialog.window?.navigationBarColor = themeColor(android.R.attr.colorBackground)
        }
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private fun setButton(button: Button, text: CharSequence, shouldDismiss: Boolean, onClick: (View) -> Unit) {
        button.text = text
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            onClick(it)
            if (shouldDismiss) dialog.dismiss()
        }
    }

    private fun button() = Button(context, null, android.R.attr.borderlessButtonStyle).apply {
        visibility = View.GONE
    }

    private fun themeColor(attr: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.data
        else ContextCompat.getColor(context, android.R.color.white)
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun interface OnPositiveClickListener {
        fun onClick(v: View?)
    }

    fun interface OnNegativeClickListener {
        fun onClick(v: View?)
    }
}
