package com.evdavik.recipe.ui.setting

import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.R
import com.evdavik.recipe.util.helper.LocaleHelper
import com.evdavik.recipe.util.helper.ThemeHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
        Fixtures.signInVerified()
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun choosingATheme() {
        val settings = Fixtures.launch(SettingsActivity::class.java)
        choose(settings, "themePref", "Light")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals("light", prefs().getString("themePref", null))
    }

    // A German device whose user picks English.
    @Test
    @Config(qualifiers = "de")
    fun choosingALanguageAppliesItNowAndOnTheNextStart() {
        val settings = Fixtures.launch(SettingsActivity::class.java)
        assertEquals("de", settings.get().resources.configuration.locales[0].language)
        choose(settings, "localPref", "English")
        assertEquals("en", settings.get().resources.configuration.locales[0].language)

        val next = Fixtures.launch(SettingsActivity::class.java).get()
        assertEquals("en", next.resources.configuration.locales[0].language)
    }

    @Test
    fun privacyPolicyOpensTheWebPage() {
        val settings = Fixtures.launch(SettingsActivity::class.java)
        fragment(settings).findPreference<Preference>("privacy_policy")!!.performClick()
        Fixtures.idle()
        val activity = settings.get()
        assertEquals(R.id.nav_web_view,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("https://app.example/privacy_policy.html",
            shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun themeSettingMapsToNightMode() {
        ThemeHelper.applyTheme("dark")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        ThemeHelper.applyTheme("default")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun withNoSavedLanguageTheDeviceLanguageIsKept() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, LocaleHelper.onAttach(app))
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun fragment(settings: ActivityController<SettingsActivity>) =
        settings.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as PreferenceFragmentCompat

    /** Opens the list preference's dialog and taps the entry, as a person does. */
    private fun choose(settings: ActivityController<SettingsActivity>, key: String, entry: String) {
        val fragment = fragment(settings)
        val preference = fragment.findPreference<ListPreference>(key)!!
        preference.performClick()
        Fixtures.idle()
        val dialog = (fragment.parentFragmentManager
            .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment)
            .dialog as AlertDialog
        val index = preference.entries.indexOf(entry)
        dialog.listView.performItemClick(null, index, index.toLong())
        Fixtures.idle()
    }
}
