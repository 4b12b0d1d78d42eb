/*
 * Robolectric test of the history screen. It writes one history entry before launching
 * MainActivity, navigates to the history destination and checks the count and card title, then
 * opens the recipe, goes back, adds it to favourites through the long-press sheet, and clears the
 * history from the menu. Each action is followed by Fixtures.idle() before the stored paths and
 * views are checked. The helpers find views through the nav host's current fragment, so activity
 * must be launched first.
 */
package com.evdavik.recipe.ui.history

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.Fixtures.stored
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.RecipeFirebaseRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Fixtures.reset()
    }

    @Test
    fun historyOpensARecipeAndClears() {
        val me = Fixtures.signInVerified("Ann Cook").uid
        Fixtures.introSeen()
        val soup = Fixtures.addRecipe("soup", listOf("dinner"))
        // Written before launch so the screen lists it on its first load, giving "1 Recipes".
        RecipeFirebaseRepository().setHistory(me, soup.id)
        activity = Fixtures.launch(MainActivity::class.java).get()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        nav.navigate(R.id.nav_history)
        Fixtures.idle()
        assertEquals("1 Recipes", screen().findViewById<TextView>(R.id.txtRecipeCount).text)
        // The stored lowercase title "soup" is shown capitalised.
        assertEquals("Soup", card().findViewById<TextView>(R.id.edtRecipeName).text)

        card().performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_recipe_item, nav.currentDestination?.id)
        assertEquals(soup.id, nav.currentBackStackEntry?.arguments?.getString("recipeId"))
        // Opening from history records a view keyed by the viewer's uid, as from the favourites
        // screen.
        assertEquals(me, stored("recipe/${soup.id}/totalViews/$me").value)
        activity.onBackPressed()
        Fixtures.idle()

        // Its sheet offers to add the recipe to the favourites.
        card().performLongClick()
        Fixtures.idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Add recipe to favourite list", sheet.findViewById<TextView>(R.id.txtFav).text)
        sheet.findViewById<View>(R.id.lytFavBtn).performClick()
        Fixtures.idle()
        // Favourites map the recipe id to itself.
        assertEquals(mapOf(soup.id to soup.id), stored("users/$me/favourites").value)

        shadowOf(activity).clickMenuItem(R.id.action_clear_history)
        Fixtures.idle()
        assertEquals("0 Recipes", screen().findViewById<TextView>(R.id.txtRecipeCount).text)
        assertEquals(0, list().adapter!!.itemCount)
        // Clearing removes the whole history node, so it reads as null.
        assertNull(stored("users/$me/history").value)
    }

    private fun screen(): View = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        .requireView()

    private fun list() = screen().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Always position 0, as the history holds one recipe; the !! fails if that item isn't laid
     * out.
     */
    private fun card(): View = list().findViewHolderForAdapterPosition(0)!!
        .itemView.findViewById(R.id.card_thumb_layout)
}
