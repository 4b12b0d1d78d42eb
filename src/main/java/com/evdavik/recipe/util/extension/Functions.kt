package com.evdavik.recipe.util.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.speech.RecognizerIntent
import android.view.View
import android.widget.Toast
import androidx.annotation.DrawableRes
import com.evdavik.recipe.util.REQ_CODE_SPEECH_INPUT

// The same helpers as in Extensions.kt, for callers that pass the receiver as the first argument.

fun showMessage(context: Context, title: String, message: String) = context.showMessage(title, message)

fun hideKeyboard(view: View) = view.hideKeyboard()

fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

fun isInternetAvailable(context: Context): Boolean = context.isInternetAvailable()

fun isEmailValid(email: String): Boolean = email.isEmailValid()

/**
 * Same six-character minimum as the extension.
 */
fun isPasswordValid(password: String): Boolean = password.isPasswordValid()

fun getDrawableResource(context: Context, @DrawableRes id: Int): Drawable? = context.getDrawableResource(id)

/**
 * Opens the system speech recognizer in the given language; the activity gets the spoken text in
 * onActivityResult with request code REQ_CODE_SPEECH_INPUT (200), under
 * RecognizerIntent.EXTRA_RESULTS.
 */
fun promptSpeechInput(activity: Activity, language: String) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    // The free form model takes any spoken phrase, such as a recipe name.
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say the recipe name")
    // Devices with no speech recognizer throw ActivityNotFoundException; a short toast then
    // replaces the prompt instead of a crash.
    try {
        activity.startActivityForResult(intent, REQ_CODE_SPEECH_INPUT)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(activity, "Speech input is not supported on this device", Toast.LENGTH_SHORT).show()
    }
}
