/*
 * Checks the category screens reached from the home sections' "more" buttons in MainActivity under
 * Robolectric. setUp seeds three recipes with chosen tags and prep times, then launches the
 * activity. A test finds a section by its title in the home screen's list, taps its "more" button
 * and reads the toolbar title, the count text and the recipe names the category list shows. screen
 * and more both reach the visible screen through primaryNavigationFragment at each level.
 */
package com.evdavik.recipe.ui.recipe.category

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CategoryTest {

    /**
     * Launched in setUp; each test starts on the home screen.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
        Fixtures.signInVerified()
        // "dinner" is on beef stew and fish pie and "easy" is on fish pie and pancakes; prep times
        // of 90, 40 and 5 minutes set the "Quick" order 5, 40, 90.
        Fixtures.addRecipe("beef stew", listOf("dinner"), prepTime = 90)
        Fixtures.addRecipe("fish pie", listOf("seafood", "dinner", "easy"), prepTime = 40)
        Fixtures.addRecipe("pancakes", listOf("breakfast", "easy"), prepTime = 5)
        activity = Fixtures.launch(MainActivity::class.java).get()
    }

    @Test
    fun moreOnASectionListsOnlyTheRecipesWithItsTag() {
        more("Dinner recipes")
        assertEquals(R.id.nav_recipe_category, nav().currentDestination?.id)
        assertEquals("Dinner recipes", toolbar().title)
        // Two recipes carry the "dinner" tag, so the count reads "2 Recipes".
        assertEquals("2 Recipes", text(R.id.txtRecipeCount))
        // Names are shown with a capital first letter: "beef stew" becomes "Beef stew".
        assertEquals(listOf("Beef stew", "Fish pie"), shown())
    }

    /** Sections whose first title word is not a tag: "Easiest" lists the "easy" tag, "Quick" all, quickest first. */
    @Test
    fun sectionsNamedOtherThanATagLeadToTheirOwnLists() {
        more("Easiest recipes")
        assertEquals("Easiest recipes", toolbar().title)
        assertEquals(listOf("Fish pie", "Pancakes"), shown())

        // Back returns to home so the next section's "more" button can be found.
        activity.onBackPressed()
        Fixtures.idle()
        more("Quick recipes")
        assertEquals("Quick recipes", toolbar().title)
        assertEquals(listOf("Pancakes", "Fish pie", "Beef stew"), shown())
    }

    @Test
    fun longPressBeforeTheUserDataArrivesPreviewsTheRecipe() {
        // Removes the whole "users" node after sign-in, so the user data is absent when the row is
        // long-pressed.
        FirebaseDatabase.getInstance().reference.child("users").removeValue()
        more("Dinner recipes")
        screen().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performLongClick()
        Fixtures.idle()
        // The preview dialog still opens and offers to add the recipe to favourites.
        assertEquals("Add recipe to favourite list",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtFav).text.toString())
    }

    private fun nav(): NavController = activity.findNavController(R.id.nav_host_fragment)

    private fun toolbar(): Toolbar = activity.findViewById(R.id.toolbar)

    /**
     * The activity's primary navigation fragment is the nav host; its primary child is the screen
     * on show.
     */
    private fun screen(): View = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.primaryNavigationFragment!!.requireView()

    private fun text(id: Int) = screen().findViewById<TextView>(id).text.toString()

    /** Taps the "more" button of the home section with this title. */
    private fun more(title: String) {
        // The sections list is inside the fragment tagged "f0" in the home screen's child manager.
        val sections = activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.primaryNavigationFragment!!.childFragmentManager
            .findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        for (position in 0 until sections.adapter!!.itemCount) {
            // Each position is scrolled into view before it is read, because
            // findViewHolderForAdapterPosition gives null for rows that are not laid out and !!
            // would throw.
            sections.scrollToPosition(position)
            Fixtures.idle()
            val row = sections.findViewHolderForAdapterPosition(position)!!.itemView
            if (row.findViewById<TextView>(R.id.txtTitle).text == title) {
                row.findViewById<View>(R.id.btnMore).performClick()
                Fixtures.idle()
                return
            }
        }
        // Reached only when no section row carries the title.
        throw AssertionError("no section $title")
    }

    private fun shown(): List<String> {
        val list = screen().findViewById<RecyclerView>(R.id.recyclerView)
        // Reads only the rows currently laid out as child views, in on-screen order.
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.edtRecipeName).text.toString()
        }
    }
}
