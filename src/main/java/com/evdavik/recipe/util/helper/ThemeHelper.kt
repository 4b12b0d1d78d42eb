package com.evdavik.recipe.util.helper

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate

/**
 * Maps the "themePref" setting to the app's night mode: "light", "dark", or "default" (follow
 * the system, or the battery saver before Android 10).
 */
object ThemeHelper {
    private const val LIGHT_MODE = "light"
    private const val DARK_MODE = "dark"

    /**
     * A value other than "light" or "dark", even an unknown one, takes the else branch.
     */
    fun applyTheme(themePref: String) {
        when (themePref) {
            LIGHT_MODE -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            DARK_MODE -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> {
                // Following the system only from Q (API 29); older devices follow the battery
                // saver instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                }
            }
        }
    }
}
