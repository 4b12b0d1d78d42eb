package com.evdavik.recipe.util.helper

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import java.util.Locale

/**
 * Applies the language chosen in settings (preference "localPref", a language tag such as "en")
 * to a context; with no choice saved yet, the device language is kept.
 */
object LocaleHelper {
    private const val LOCAL_PREF = "localPref"

    /**
     * For attachBaseContext: returns the context with the saved language applied.
     */
    fun onAttach(context: Context): Context {
        // A null default tells "no choice saved" apart from any stored tag, and the context is
        // then returned unchanged.
        val language = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(LOCAL_PREF, null) ?: return context
        return updateResources(context, language)
    }

    /**
     * Saves the language and applies it; an activity passed in is recreated so its screen shows
     * the new language at once, later screens pick it up in onAttach.
     */
    fun setLocale(context: Context, language: String): Context {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(LOCAL_PREF, language).commit()
        val localized = updateResources(context, language)
        (context as? Activity)?.recreate()
        return localized
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale.forLanguageTag(language)
        // Also changes the process-wide default locale, so Locale.getDefault() formatting follows
        // the chosen language.
        Locale.setDefault(locale)
        // Works on a copy so the context's own configuration is left unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // The layout direction follows the language, right to left for such languages.
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }
}
