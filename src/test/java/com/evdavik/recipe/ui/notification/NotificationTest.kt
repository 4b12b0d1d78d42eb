/*
 * Drives the app's drawer to the notification list under Robolectric and checks it against
 * notifications written to the Firebase database under "notification". setUp prepares the Fixtures
 * state before each test and tearDown calls Fixtures.closeLaunched afterwards. The one test writes
 * a notification, opens the list, writes a second one while the list is open and checks that the
 * count and rows follow. It then lays the list out by hand, taps a row and checks that the preview
 * screen shows that notification's title and description.
 */
package com.evdavik.recipe.ui.notification

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Notification
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NotificationEditFragment is left out: no action, menu or code of the app navigates to it. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    @Before
    fun setUp() {
        // The reset is called before the intro and sign-in calls, so those two calls take effect
        // after it.
        Fixtures.reset()
        Fixtures.introSeen()
        Fixtures.signInVerified()
    }

    @After
    fun tearDown() = Fixtures.closeLaunched()

    @Test
    fun drawerListsNotificationsAndTapOpensThePreview() {
        val notifications = FirebaseDatabase.getInstance().reference.child("notification")
        // Written before the activity is launched, so the list already has one entry when it first
        // opens.
        notifications.child("n1").setValue(Notification("New soups", "", "Ten soups for winter"))
        val activity = launch(MainActivity::class.java)
        // Fires the drawer's notification item directly, the way a user's tap would, without
        // opening the drawer.
        activity.findViewById<NavigationView>(R.id.nav_view).menu
            .performIdentifierAction(R.id.nav_notification, 0)
        Fixtures.idle()
        // This view is checked again after n2 is written, so the new entry has to reach the screen
        // that is already open.
        var view = current(activity).requireView()
        assertEquals("1 Notification", view.findViewById<TextView>(R.id.txtRecipeCount).text.toString())

        // A notification sent while the list is open shows up in it.
        notifications.child("n2").setValue(Notification("Bread week", "", "Bake along"))
        Fixtures.idle()
        assertEquals("2 Notifications", view.findViewById<TextView>(R.id.txtRecipeCount).text.toString())
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is measured and laid out at an exact 1080 by 1920 size so that its rows exist
        // as child views before childCount and getChildAt read them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Rows appear in write order: n1 first, then n2.
        assertEquals(listOf("New soups", "Bread week"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.edtRecipeName).text.toString()
        })

        // Child 1 is the "Bread week" row; the tap goes to its thumbnail area.
        list.getChildAt(1).findViewById<View>(R.id.card_thumb_layout).performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_notification_preview,
            activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        // Looked up again because the navigation replaced the fragment that the earlier view
        // belonged to.
        view = current(activity).requireView()
        assertEquals("Bread week", view.findViewById<TextView>(R.id.txtNotificationTitle).text.toString())
        assertEquals("Bake along", view.findViewById<TextView>(R.id.txtNotificationDescription).text.toString())
    }

    /**
     * The primary navigation fragment of the nav host's child manager is the screen on show;
     * either !! throws if there is none.
     */
    private fun current(activity: MainActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!

    /**
     * Launches through Fixtures and returns the created activity of the given type.
     */
    private fun <T : Activity> launch(type: Class<T>): T =
        Fixtures.launch(type).get()
}
