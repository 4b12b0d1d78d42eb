/*
 * Robolectric tests of MainActivity's drawer and back handling, each starting with the intro
 * marked seen and a verified account signed in. Log-out is driven through the drawer menu. The
 * header buttons are found by their label text and checked by the intents they start. The back
 * press is checked through the dialog it shows and the neverAskPref value that dialog writes.
 * Every launched activity is destroyed in tearDown, so none carries over into the next test.
 */
package com.evdavik.recipe

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.preference.PreferenceManager
import com.evdavik.recipe.ui.login.LoginActivity
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    @Before
    fun setUp() {
        // reset empties the shared in-memory database and signs out first, so the account created
        // next is the only signed-in user.
        Fixtures.reset()
        Fixtures.introSeen()
        Fixtures.signInVerified()
    }

    @After
    fun tearDown() = Fixtures.closeLaunched()

    @Test
    fun logOutSignsOutAndOpensLogin() {
        val activity = launch(MainActivity::class.java)
        activity.findViewById<NavigationView>(R.id.nav_view).menu
            .performIdentifierAction(R.id.nav_log_out, 0)
        // Runs posted main-looper work, so the sign-out and the start of LoginActivity have
        // happened before the assertions.
        Fixtures.idle()

        assertNull(FirebaseAuth.getInstance().currentUser)
        // nextStarted removes the intent it returns, so each call reads the next started activity
        // only once.
        assertEquals(LoginActivity::class.java.name, Fixtures.nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun headerLinksShareTheAppOpenTheStoreAndFacebookWhenInstalled() {
        val activity = launch(MainActivity::class.java)
        headerButton(activity, R.string.share_app).performClick()
        val share = Fixtures.nextStarted()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Only the suffix is checked: the link must end with the store details path for this
        // package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.evdavik.recipe"))

        headerButton(activity, R.string.rate_app).performClick()
        val store = Fixtures.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.evdavik.recipe", store.dataString)

        // No Facebook app: nothing is started.
        val facebook = headerButton(activity, R.string.facebook)
        facebook.performClick()
        assertNull(Fixtures.nextStarted())

        val page = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/123456789012345"))
        // Registering a ResolveInfo with the shadow package manager makes the page intent
        // resolvable, so the second click starts it. Only the data Uri is compared.
        shadowOf(activity.packageManager).addResolveInfoForIntent(page, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.facebook.katana"; name = "Main" }
        })
        facebook.performClick()
        assertEquals(page.data, Fixtures.nextStarted()!!.data)
    }

    @Test
    fun backOnHomeAsksOnceTheBoxIsTickedAndClosed() {
        val first = launch(MainActivity::class.java)
        // The first back press shows the dialog instead of finishing the activity.
        first.onBackPressed()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertFalse(first.isFinishing)
        sheet.findViewById<CheckBox>(R.id.chkBox).performClick()
        sheet.findViewById<View>(R.id.btnAction).performClick()
        assertTrue(first.isFinishing)
        // getBoolean defaults to true here, so reading false proves that confirming with the box
        // ticked wrote the value.
        assertFalse(prefs().getBoolean("neverAskPref", true))

        val next = launch(MainActivity::class.java)
        next.onBackPressed()
        assertTrue(next.isFinishing)
        // The same dialog is still the latest one, which shows that the second launch finished on
        // back without building a new dialog.
        assertSame(sheet, ShadowDialog.getLatestDialog())
    }

    @Test
    fun tickedBoxIsForgottenWhenTheSheetIsLeftOtherwise() {
        val activity = launch(MainActivity::class.java)
        activity.onBackPressed()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<CheckBox>(R.id.chkBox).performClick()
        // The dialog is cancelled rather than confirmed, so the ticked box must leave no trace in
        // preferences.
        sheet.cancel()
        Fixtures.idle()
        assertFalse(activity.isFinishing)
        assertFalse(prefs().contains("neverAskPref"))

        activity.onBackPressed()
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again !== sheet && again.isShowing)
        // The new dialog starts unticked, so the tick did not survive the cancel.
        assertFalse(again.findViewById<CheckBox>(R.id.chkBox).isChecked)
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * Looks in header view 0 only. single() throws unless exactly one view carries the label, and
     * the cast fails if that view is not a Button.
     */
    private fun headerButton(activity: MainActivity, text: Int): Button {
        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val found = ArrayList<View>()
        header.findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT)
        return found.single() as Button
    }

    /**
     * Goes through Fixtures, so tearDown's closeLaunched destroys the activity.
     */
    private fun <T : Activity> launch(type: Class<T>): T =
        Fixtures.launch(type).get()
}
