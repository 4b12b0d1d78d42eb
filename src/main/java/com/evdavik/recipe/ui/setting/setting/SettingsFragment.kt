/*
 * Builds the settings screen from the root preferences XML and hooks behaviour onto four entries,
 * each looked up by key. Theme and language changes are applied at once through the helpers. The
 * privacy policy and feedback entries navigate to other destinations and store no value. A key
 * missing from the XML makes its lookup return null, so that entry's hook is skipped without
 * error.
 */
package com.evdavik.recipe.ui.setting.setting

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.evdavik.recipe.R
import com.evdavik.recipe.util.helper.LocaleHelper
import com.evdavik.recipe.util.helper.ThemeHelper

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) {
        // This must run first, because every lookup below searches the hierarchy inflated here.
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
        findPreference<ListPreference>("themePref")?.apply {
            setOnPreferenceChangeListener { preference, newValue ->
                ThemeHelper.applyTheme(newValue as String)
                // Returning true lets the preference library save the chosen value.
                true
            }
        }
        findPreference<ListPreference>("localPref")?.apply {
            setOnPreferenceChangeListener { preference, newValue ->
                this@SettingsFragment.context?.let {
                    LocaleHelper.setLocale(it, newValue as String)
                }
                true
            }
        }
        findPreference<Preference>("privacy_policy")?.apply {
            setOnPreferenceClickListener {
                findNavController().navigate(
                    R.id.action_nav_setting_to_nav_web_view,
                    bundleOf("url" to "https://app.example/privacy_policy.html")
                )
                true
            }
        }
        findPreference<Preference>("feedback")?.setOnPreferenceClickListener {
            findNavController().navigate(R.id.nav_feedback)
            true
        }
    }
}
