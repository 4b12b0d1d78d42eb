/*
 * Robolectric tests of IntroActivity's slides: Next walks through the pager and Skip leaves at
 * once, and each path ends by starting LoginActivity, finishing the intro and setting
 * MainActivity.FIRST_TIME_RUN in the default shared preferences. introSeen() reads that flag with
 * false as its default, so an unset flag reads as not seen.
 */
package com.evdavik.recipe.ui.intro

import android.view.View
import android.widget.Button
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntroTest {

    @Before
    fun setUp() = Fixtures.reset()

    private fun introSeen(intro: IntroActivity) =
        PreferenceManager.getDefaultSharedPreferences(intro).getBoolean(MainActivity.FIRST_TIME_RUN, false)

    @Test
    fun nextThroughSlidesEndsOnLogin() {
        val intro = Fixtures.launch(IntroActivity::class.java).get()
        val pager = intro.findViewById<ViewPager2>(R.id.viewPager)
        val next = intro.findViewById<Button>(R.id.btnNext)
        val skip = intro.findViewById<View>(R.id.btnSkip)

        // On the first slide the button reads "Next".
        assertEquals("Next", next.text.toString())
        next.performClick()
        Fixtures.idle()
        assertEquals(1, pager.currentItem)
        assertEquals("Next", next.text.toString())
        // Skip stays visible until the last slide.
        assertEquals(View.VISIBLE, skip.visibility)

        next.performClick()
        Fixtures.idle()
        assertEquals(2, pager.currentItem)
        // Slide 2 is the last: the button reads "Got it" and skip is gone.
        assertEquals("Got it", next.text.toString())
        assertEquals(View.GONE, skip.visibility)
        // Reaching the last slide doesn't write the flag; only leaving does.
        assertFalse(introSeen(intro))

        // The third press, on the last slide, starts login; the checks follow without an idle.
        next.performClick()
        assertEquals(LoginActivity::class.java.name, Fixtures.nextStarted()?.component?.className)
        assertTrue(intro.isFinishing)
        assertTrue(introSeen(intro))
    }

    @Test
    fun skipGoesToLoginFromFirstSlide() {
        val intro = Fixtures.launch(IntroActivity::class.java).get()

        // Skip works from slide 0; the checks expect the start, the finish and the flag right
        // after the click.
        intro.findViewById<View>(R.id.btnSkip).performClick()

        assertEquals(LoginActivity::class.java.name, Fixtures.nextStarted()?.component?.className)
        assertTrue(intro.isFinishing)
        assertTrue(introSeen(intro))
    }
}
