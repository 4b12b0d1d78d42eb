/*
 * Checks the settings screen through its preference list. Choosing a theme must set AppCompat's
 * default night mode, change the activity's configuration and store the value. Choosing a language
 * must apply at once and again on a new launch. The privacy policy entry opens the web view. A
 * fresh install starts in dark mode. Choices are made by clicking the list preference and then
 * tapping the entry in its dialog, as a person would. Before the theme test, AppCompat's registry
 * of live activities is pruned so that the night-mode change recreates only this test's activity.
 */
package com.evdavik.recipe.ui.setting

import android.content.res.Configuration
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * The JVM default locale is captured when each test instance is created and restored in
     * tearDown. A language choice that changes it therefore cannot carry over into later tests in
     * the same JVM.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
        Fixtures.signInVerified()
    }

    @After
    fun tearDown() {
        Fixtures.closeLaunched()
        Locale.setDefault(locale)
    }

    @Test
    fun choosingAThemeAppliesItsNightMode() {
        val settings = launch()
        // This must run before choose(). Choosing the theme is what triggers recreation of every
        // activity AppCompat still tracks.
        forgetOtherTestsActivities(settings.get())
        choose(settings, "themePref", "Light")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // uiMode also holds the UI type bits, so only the night bits are masked out and compared.
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
            settings.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // The list shows the entry "Light" but stores its entry value "light". Reading the stored
        // preference checks that mapping.
        assertEquals("light", prefs().getString("themePref", null))
    }

    // A German device whose user picks English.
    @Test
    @Config(qualifiers = "de")
    fun choosingALanguageAppliesItNowAndOnTheNextStart() {
        val settings = launch()
        // The "de" qualifier makes the launched activity start in German, which rules out English
        // already being shown before the choice.
        assertEquals("de", settings.get().resources.configuration.locales[0].language)
        choose(settings, "localPref", "English")
        assertEquals("en", settings.get().resources.configuration.locales[0].language)

        // A second, separate launch shows that English persists to the next start rather than
        // applying only to the open activity.
        assertEquals("en", launch().get().resources.configuration.locales[0].language)
    }

    @Test
    fun privacyPolicyOpensTheWebPage() {
        val settings = launch()
        fragment(settings).findPreference<Preference>("privacy_policy")!!.performClick()
        Fixtures.idle()
        val activity = settings.get()
        assertEquals(R.id.nav_web_view,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("https://app.example/privacy_policy.html",
            shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /**
     * No activity is launched here. The asserted night mode is the one in place after setUp alone.
     */
    @Test
    fun aFreshInstallStartsInTheDarkTheme() {
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    private fun launch() = Fixtures.launch(SettingsActivity::class.java)

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun fragment(settings: ActivityController<SettingsActivity>) =
        settings.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as PreferenceFragmentCompat

    /** Opens the list preference's dialog and taps the entry, as a person does. */
    private fun choose(settings: ActivityController<SettingsActivity>, key: String, entry: String) {
        // The preference fragment is looked up again on every call, because a theme or language
        // change can recreate the activity and its fragments.
        val fragment = fragment(settings)
        val preference = fragment.findPreference<ListPreference>(key)!!
        preference.performClick()
        Fixtures.idle()
        // The dialog fragment is found in the preference fragment's own fragment manager, under
        // the tag that PreferenceFragmentCompat uses for its dialogs.
        val dialog = (fragment.parentFragmentManager
            .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment)
            .dialog as AlertDialog
        // The entry must match a shown entry label exactly; an unknown label gives -1 here.
        val index = preference.entries.indexOf(entry)
        dialog.listView.performItemClick(null, index, index.toLong())
        Fixtures.idle()
    }

    /**
     * A night-mode change recreates every live AppCompat activity. Activities that earlier tests
     * in this JVM left alive cannot be recreated by Robolectric once their test is over (their
     * looper state is gone), so AppCompat is made to forget all but this test's own.
     */
    private fun forgetOtherTestsActivities(own: AppCompatActivity?) {
        // The field is private and static, so it is read through reflection with a null receiver.
        val field = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        field.isAccessible = true
        (field.get(null) as MutableCollection<*>).removeAll { (it as WeakReference<*>).get() !== own?.delegate }
    }
}
