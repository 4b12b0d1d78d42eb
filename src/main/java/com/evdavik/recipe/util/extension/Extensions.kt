package com.evdavik.recipe.util.extension

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources

/**
 * Shortest password the sign-in and sign-up forms accept; the auth service refuses shorter ones.
 */
private const val PASSWORD_MIN_LENGTH = 6

/**
 * A dialog with a title, a message and an OK button that closes it.
 */
fun Context.showMessage(title: String, message: String) {
    // The OK button has no listener, so it only closes the dialog.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Closes the keyboard for the window this view is attached to.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * false hides the view without keeping its space (GONE).
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Runs the block with the new text after every change.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        // Only the after-change callback is used; TextWatcher requires the other two.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
    })
}

/**
 * True when the active network can reach the internet.
 */
fun Context.isInternetAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetwork and getNetworkCapabilities exist only from API 23 (M); older devices fall back
    // to NetworkInfo.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        // No active network gives null capabilities, which counts as offline.
        capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } else {
        @Suppress("DEPRECATION")
        cm.activeNetworkInfo?.isConnected == true
    }
}

fun String.isEmailValid(): Boolean {
    // A blank string fails before the pattern is run.
    return isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun String.isPasswordValid(): Boolean {
    // Counts characters only: "abcdef" (6) passes, "abcde" (5) fails.
    return length >= PASSWORD_MIN_LENGTH
}

fun Context.getDrawableResource(@DrawableRes id: Int): Drawable? {
    // AppCompatResources also loads vector drawables on older API levels.
    return AppCompatResources.getDrawable(this, id)
}

/**
 * Full screen: status and navigation bars hidden, shown again for a while by a swipe from the
 * edge.
 */
@Suppress("DEPRECATION")
fun Window.hideSystemUI() {
    // STICKY lets the bars come back translucent and hide again by themselves; the LAYOUT flags
    // keep content laid out full screen so it does not jump when they show.
    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)
}
