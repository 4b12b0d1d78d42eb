/*
 * Robolectric tests of the floating search bar on MainActivity: typed text and voice input both
 * produce suggestion rows of matching recipe titles, and tapping a suggestion opens the recipe
 * page. setUp stores three recipes before each test; start() launches the activity and keeps its
 * search view, which input() and suggestions() then read, so start() must run before them. type()
 * focuses the field before setting text and idles so the suggestion list updates.
 */
package com.evdavik.recipe.ui.home

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.arlib.floatingsearchview.FloatingSearchView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private lateinit var activity: MainActivity
    /**
     * Set by start(); the helpers throw if it hasn't run.
     */
    private lateinit var searchView: FloatingSearchView

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
        Fixtures.signInVerified()
        // Titles are stored lowercased, as the add-recipe screen stores them.
        Fixtures.addRecipe("chocolate cake", listOf("dessert"))
        Fixtures.addRecipe("carrot cake", listOf("dessert"))
        Fixtures.addRecipe("beef stew", listOf("dinner"))
    }

    @Test
    fun typingListsMatchingRecipesAndASuggestionOpensTheRecipePage() {
        start()
        // "Cake" matches the lowercase stored titles; the rows are sorted because the test doesn't
        // fix their order.
        type("Cake")
        assertEquals(listOf("carrot cake", "chocolate cake"), suggestions().map { it.second }.sorted())
        // A longer prefix narrows the two cakes to one.
        type("Choc")
        assertEquals(listOf("chocolate cake"), suggestions().map { it.second })

        suggestions()[0].first.performClick()
        Fixtures.idle()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.nav_recipe_item, nav.currentDestination?.id)
        // Suggestions show the stored lowercase title, while the recipe page's toolbar shows it
        // capitalised.
        assertEquals("Chocolate cake", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun voiceInputIsPutInTheSearchBarAndSearched() {
        start()
        // The first child of the bar's menu is taken as the voice button; tapping it starts a
        // speech recognizer for a result.
        searchView.findViewById<ViewGroup>(R.id.menu_view).getChildAt(0).performClick()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, prompt.intent.action)

        // Two results are given; only the first, "Carrot", is expected in the bar.
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Carrot", "Parrot"))
        // Answers the started recognizer with RESULT_OK, as the speech screen would.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, spoken)
        Fixtures.idle()
        assertEquals("Carrot", input().text.toString())
        // The spoken text is searched like typed text, so only carrot cake matches.
        assertEquals(listOf("carrot cake"), suggestions().map { it.second })
    }

    private fun start() {
        activity = Fixtures.launch(MainActivity::class.java).get()
        searchView = activity.findViewById(R.id.floatingSearchView)
    }

    private fun input(): EditText = searchView.findViewById(R.id.search_bar_text)

    /** Types into the search bar as a person does: focus it, then the text. */
    private fun type(text: String) {
        input().requestFocus()
        input().setText(text)
        Fixtures.idle()
    }

    /** The suggestion rows shown, with their text. */
    private fun suggestions(): List<Pair<View, String>> {
        val list = searchView.findViewById<RecyclerView>(R.id.suggestions_list)
        // Only laid-out rows are read; each pairs the row view with the text of its body view.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { it to it.findViewById<TextView>(R.id.body).text.toString() }
    }
}
