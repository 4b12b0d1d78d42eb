package com.evdavik.recipe.scratchts

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.R
import com.evdavik.recipe.ui.setting.SettingsActivity
import com.evdavik.recipe.util.helper.LocaleHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class PlainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MyTheme)
        super.onCreate(savedInstanceState)
    }
}

class WrappedActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MyTheme)
        super.onCreate(savedInstanceState)
    }
}

class OverrideActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)))
    }
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        println("applyOverrideConfiguration called uiMode=" + overrideConfiguration?.uiMode)
        overrideConfiguration?.let {
            val uiMode = it.uiMode
            it.setTo(baseContext.resources.configuration)
            it.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MyTheme)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScratchTsTest {
    private fun <T : AppCompatActivity> tryIt(c: Class<T>) {
        val ctl = Robolectric.buildActivity(c).setup()
        Fixtures.idle()
        println("${c.simpleName} before: uiMode=${ctl.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK} default=${AppCompatDelegate.getDefaultNightMode()}")
        try {
            AppCompatDelegate.setDefaultNightMode(if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            Fixtures.idle()
            println("${c.simpleName} after OK: uiMode=${ctl.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK}")
        } catch (e: Throwable) {
            println("${c.simpleName} after FAIL: $e")
        }
    }
    private fun frag(ctl: org.robolectric.android.controller.ActivityController<SettingsActivity>) =
        ctl.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as androidx.preference.PreferenceFragmentCompat
    @Test fun direct() {
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        Fixtures.idle()
        val p = frag(ctl).findPreference<androidx.preference.ListPreference>("themePref")!!
        try { println("direct: " + p.callChangeListener("light")); Fixtures.idle(); println("direct OK") } catch (e: Throwable) { println("direct FAIL $e") }
    }
    @Test fun dialogOnly() {
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        Fixtures.idle()
        val f = frag(ctl)
        val p = f.findPreference<androidx.preference.ListPreference>("themePref")!!
        p.performClick(); Fixtures.idle()
        val df = f.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as androidx.fragment.app.DialogFragment
        println("dialog class " + df.dialog!!.javaClass + " showing " + df.dialog!!.isShowing)
        val d = df.dialog as androidx.appcompat.app.AlertDialog
        try { d.listView.performItemClick(null, 0, 0L); println("clicked, pref=" + p.value); Fixtures.idle(); println("dialog OK " + AppCompatDelegate.getDefaultNightMode()) } catch (e: Throwable) { println("dialog FAIL $e") }
    }
    @Test fun plain() = tryIt(PlainActivity::class.java)
    @Test fun wrapped() = tryIt(WrappedActivity::class.java)
    @Test fun override() = tryIt(OverrideActivity::class.java)
    @Test fun settings() = tryIt(SettingsActivity::class.java)
}
