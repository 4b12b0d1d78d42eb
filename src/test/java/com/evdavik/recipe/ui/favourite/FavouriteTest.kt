/*
 * Robolectric tests of the favourites screen and of the repository's per-user bookkeeping. The UI
 * test favourites two recipes through RecipeFirebaseRepository before launching MainActivity,
 * navigates to the favourites destination, then acts on it in a fixed order: open a card, go back,
 * remove one card through its long-press sheet, and clear the rest from the menu. After each step
 * it checks the on-screen count and the stored paths under users/<uid> and recipe/<id>. Every
 * action is followed by Fixtures.idle() before its results are read. The view helpers go through
 * the nav host's current fragment, so they only work after the activity is launched.
 */
package com.evdavik.recipe.ui.favourite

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
class FavouriteTest {

    /**
     * Set only in favouritesOpenRemoveAndClear; the view helpers read it, so the bookkeeping test
     * must not call them or the lateinit access throws.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Both tests assume the state this leaves, e.g. the bookkeeping test expects users to end
        // up holding only u1.
        Fixtures.reset()
    }

    @Test
    fun favouritesOpenRemoveAndClear() {
        val me = Fixtures.signInVerified("Ann Cook").uid
        Fixtures.introSeen()
        // Keyed by the stored lowercase title ("soup", "cake"); cards show it capitalised, so
        // title(0).lowercase() maps a card back to its recipe.
        val recipes = listOf(Fixtures.addRecipe("soup", listOf("dinner")),
            Fixtures.addRecipe("cake", listOf("dessert"))).associateBy { it.title }
        // Favourited before launch so the screen's first load shows both, giving "2 Recipes".
        recipes.values.forEach { RecipeFirebaseRepository().setFavourite(me, it.id) }
        activity = Fixtures.launch(MainActivity::class.java).get()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        nav.navigate(R.id.nav_favourite)
        Fixtures.idle()
        assertEquals("2 Recipes", screen().findViewById<TextView>(R.id.txtRecipeCount).text)

        // Opening one shows its page and records the visit.
        val opened = recipes.getValue(title(0).lowercase()).id
        // One tap navigates with a recipeId argument and also writes a history entry and a
        // totalViews entry keyed by the viewer's uid.
        card(0).performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_recipe_item, nav.currentDestination?.id)
        assertEquals(opened, nav.currentBackStackEntry?.arguments?.getString("recipeId"))
        assertEquals(opened, stored("users/$me/history/$opened").value)
        assertEquals(me, stored("recipe/$opened/totalViews/$me").value)
        activity.onBackPressed()
        Fixtures.idle()
        assertEquals(R.id.nav_favourite, nav.currentDestination?.id)

        // Removing one through its sheet.
        val removed = recipes.getValue(title(0).lowercase()).id
        card(0).performLongClick()
        Fixtures.idle()
        // The long press opens a sheet; its txtFav text shows which action lytFavBtn will take for
        // a recipe already favourited.
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Remove recipe from favourite list",
            sheet.findViewById<TextView>(R.id.txtFav).text)
        sheet.findViewById<View>(R.id.lytFavBtn).performClick()
        Fixtures.idle()
        assertEquals("1 Recipes", screen().findViewById<TextView>(R.id.txtRecipeCount).text)
        val kept = recipes.values.single { it.id != removed }.id
        // Favourites map each recipe id to itself, so removing one of two leaves the single entry
        // kept to kept.
        assertEquals(mapOf(kept to kept), stored("users/$me/favourites").value)

        // clickMenuItem fires the options item without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.action_clear_favourite)
        Fixtures.idle()
        assertEquals("0 Recipes", screen().findViewById<TextView>(R.id.txtRecipeCount).text)
        assertEquals(0, list().adapter!!.itemCount)
        // Clearing removes the whole favourites node, so it reads as null rather than an empty
        // map, while history keeps the opened entry.
        assertNull(stored("users/$me/favourites").value)
        assertEquals(mapOf(opened to opened), stored("users/$me/history").value)
    }

    @Test
    fun bookkeepingKeepsOneEntryPerRecipeOrViewerAndNeedsAUser() {
        // Calls the repository directly with made-up ids, without launching any activity.
        val repository = RecipeFirebaseRepository()
        repository.setFavourite("u1", "r1")
        // A second write of the same pair leaves one entry, since favourites and history are keyed
        // by recipe id.
        repository.setFavourite("u1", "r1")
        repository.setHistory("u1", "r1")
        repository.setHistory("u1", "r1")
        repository.setTotalView("u1", "r1")
        repository.setTotalView("u1", "r1")
        // totalViews is keyed by viewer uid: u1 twice and u2 once give exactly two entries.
        repository.setTotalView("u2", "r1")
        assertEquals(mapOf("r1" to "r1"), stored("users/u1/favourites").value)
        assertEquals(mapOf("r1" to "r1"), stored("users/u1/history").value)
        assertEquals(mapOf("u1" to "u1", "u2" to "u2"), stored("recipe/r1/totalViews").value)

        // Without a signed-in user nothing is written or removed.
        repository.setFavourite(null, "r2")
        repository.setHistory(null, "r2")
        repository.setTotalView(null, "r2")
        repository.removeFavourite(null, "r1")
        repository.removeAllFavourite(null)
        repository.removeAllHistory(null)
        assertEquals(setOf("u1"), (stored("users").value as Map<*, *>).keys)
        assertNull(stored("recipe/r2").value)
        assertEquals(mapOf("r1" to "r1"), stored("users/u1/favourites").value)
        assertEquals(mapOf("r1" to "r1"), stored("users/u1/history").value)

        // Clearing history leaves the favourites.
        repository.removeAllHistory("u1")
        assertNull(stored("users/u1/history").value)
        assertEquals(mapOf("r1" to "r1"), stored("users/u1/favourites").value)
    }

    /**
     * The nav host's child manager's primary fragment is the current destination; the !! calls
     * throw if nothing is shown yet.
     */
    private fun screen(): View = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        .requireView()

    private fun list() = screen().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * findViewHolderForAdapterPosition returns null for items not laid out, so the !! fails for a
     * card off screen.
     */
    private fun card(position: Int): View = list().findViewHolderForAdapterPosition(position)!!
        .itemView.findViewById(R.id.card_thumb_layout)

    private fun title(position: Int) =
        card(position).findViewById<TextView>(R.id.edtRecipeName).text.toString()
}
