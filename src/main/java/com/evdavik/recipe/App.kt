/*
 * Sets up process-wide state when the app starts: multidex support, a default font applied to
 * inflated views, the saved theme, analytics and on-disk caching for the realtime database.
 */
package com.evdavik.recipe

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import androidx.preference.PreferenceManager
import com.evdavik.recipe.util.helper.ThemeHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.FirebaseDatabase
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

class App : Application() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so secondary dex files can be loaded before onCreate executes
        // code from them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("montserrat_medium.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                ).build()
        )

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to "dark" when no theme has been saved yet.
        val theme = prefs.getString("themePref", "dark")!!
        ThemeHelper.applyTheme(theme)

        FirebaseAnalytics.getInstance(this)
        // Persistence must be enabled before the database instance is used anywhere else, which is
        // why it sits here in onCreate.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
    }

}
