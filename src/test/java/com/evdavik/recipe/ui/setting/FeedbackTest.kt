/*
 * Checks the feedback screen that is reached from settings. Each test opens SettingsActivity and
 * taps its "feedback" preference. It then sends a filled form, sends an empty one, or taps the
 * image. A successful send is checked through the chooser the activity starts, the mail intent
 * inside that chooser, and the files written to the external cache. An empty send must set errors
 * on both fields, start nothing and stay on the feedback screen. Every action is followed by
 * Fixtures.idle() before anything is read back.
 */
package com.evdavik.recipe.ui.setting

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.navigation.Navigation
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
        Fixtures.signInVerified()
    }

    @After
    fun tearDown() = Fixtures.closeLaunched()

    @Test
    fun sendMailsTheFeedbackWithDeviceInfoAndLogAttached() {
        val activity = openFeedback()
        activity.findViewById<TextInputEditText>(R.id.edtNameText).setText("Ann")
        activity.findViewById<TextInputEditText>(R.id.edtFeedbackText).setText("Love the soups")
        shadowOf(activity).clickMenuItem(R.id.action_send)
        Fixtures.idle()

        // The mail intent is never started on its own. The started intent is a chooser that
        // carries it under EXTRA_INTENT, so it is unwrapped in the next step.
        val chooser = Fixtures.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The getParcelableExtra overload that takes only a key is deprecated from API 33, which
        // is why the warning is suppressed here.
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertEquals("Love the soups", mail.getStringExtra(Intent.EXTRA_TEXT))
        // Without the read grant the receiving mail app could not open the content Uris attached
        // below. The flag is tested with a bit mask because other flags may be set too.
        assertTrue(mail.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val files = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // There must be exactly two attachments, in the order info then log, compared by their
        // file names only.
        assertEquals(listOf("device_info.txt", "device_log.txt"), files.map { it.lastPathSegment })
        assertTrue(files.all { it.authority == "com.evdavik.recipe.provider" })
        // The info file is read back from the external cache dir. Passing its text as the
        // assertion message prints the whole file when the check fails.
        val info = File(activity.externalCacheDir, "device_info.txt").readText()
        assertTrue(info, info.contains("App package: com.evdavik.recipe"))
        // After a successful send the app has navigated back to the settings destination.
        assertEquals(R.id.nav_setting,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun sendWithEmptyFieldsShowsTheirErrorsAndSendsNothing() {
        val activity = openFeedback()
        shadowOf(activity).clickMenuItem(R.id.action_send)
        Fixtures.idle()

        // A null result means no activity at all was started, so neither a chooser nor a mail
        // intent was sent.
        assertNull(Fixtures.nextStarted())
        assertEquals(activity.getString(R.string.name_field_error),
            activity.findViewById<TextInputLayout>(R.id.edtName).error.toString())
        assertEquals(activity.getString(R.string.required_field),
            activity.findViewById<TextInputLayout>(R.id.edtFeedback).error.toString())
        // The failed send leaves the user on the feedback destination.
        assertEquals(R.id.nav_feedback,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun grantingStorageAfterTappingTheImageOpensThePicker() {
        val activity = openFeedback()
        activity.findViewById<View>(R.id.selectImage).performClick()
        Fixtures.idle()
        // Robolectric records the permission request but never answers it. The test therefore
        // grants the requested permissions and then feeds a result of all PERMISSION_GRANTED back
        // to the activity itself.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        Fixtures.idle()

        // The picker is started for a result, so it is read from the for-result queue rather than
        // the plain started-activity queue.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult?.intent?.action)
    }

    /** Settings, then its "feedback" preference. */
    private fun openFeedback(): SettingsActivity {
        val activity = launch(SettingsActivity::class.java)
        // The nav host's primary navigation child is the fragment of the current destination;
        // right after launch, that is the settings preference list.
        val settings = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as PreferenceFragmentCompat
        settings.findPreference<Preference>("feedback")!!.performClick()
        Fixtures.idle()
        return activity
    }

    private fun <T : Activity> launch(type: Class<T>): T =
        Fixtures.launch(type).get()
}
