/*
 * Checks where MainActivity sends the user from onCreate. It opens the intro on a first run, login
 * once the intro is seen but no verified user is signed in, and the home destination for a
 * verified user.
 */
package com.evdavik.recipe

import androidx.navigation.Navigation
import com.evdavik.recipe.ui.intro.IntroActivity
import com.evdavik.recipe.ui.login.LoginActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingTest {

    @Before
    fun setUp() = Fixtures.reset()

    /** MainActivity routes in onCreate and finishes; returns the screen it handed over to. */
    private fun routedTo(): String? {
        // Only create() runs, because a routing MainActivity finishes inside onCreate. The result
        // is the class name of the next started activity, or null if none.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        Fixtures.idle()
        assertTrue(main.isFinishing)
        return Fixtures.nextStarted()?.component?.className
    }

    @Test
    fun firstRunOpensIntro() {
        assertEquals(IntroActivity::class.java.name, routedTo())
    }

    @Test
    fun verifiedUserSeesHome() {
        Fixtures.introSeen()
        Fixtures.signInVerified()

        // The full launch is used here because this path keeps the activity open and shows
        // nav_home.
        val main = Fixtures.launch(MainActivity::class.java).get()

        assertFalse(main.isFinishing)
        assertNull(Fixtures.nextStarted())
        assertEquals(R.id.nav_home,
            Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun signedOutOrUnverifiedGoesToLoginOnceIntroSeen() {
        val auth = FirebaseAuth.getInstance()
        val email = Fixtures.freshEmail()
        // The new account stays unverified.
        auth.createUserWithEmailAndPassword(email, "secret123")

        // Unverified on a first run still sees the intro first.
        assertEquals(IntroActivity::class.java.name, routedTo())

        Fixtures.introSeen()
        assertEquals(LoginActivity::class.java.name, routedTo())

        // The same route holds after sign-out, so login is chosen both for an unverified user and
        // for no user.
        auth.signOut()
        assertEquals(LoginActivity::class.java.name, routedTo())
    }
}
