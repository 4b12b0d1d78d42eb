/*
 * Tests the recipe page of MainActivity under Robolectric: its score, rating bars, similar
 * recipes, bookmark, author link and About screen. setUp signs in "Ann Cook" and stores a user "Bo
 * Baker" under users/author; the recipes these tests add carry no uid, and the page shows them as
 * by Bo Baker with profile uid "author". Ratings are written through the repository before open
 * launches the activity and navigates from home to the recipe. The assertions then read texts and
 * rows of the shown screen and paths in the database.
 */
package com.evdavik.recipe.ui.recipe.item

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.Fixtures.stored
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Rating
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.Step
import com.evdavik.recipe.data.model.User
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RecipePageTest {

    private lateinit var activity: MainActivity
    private lateinit var uid: String
    /**
     * Used only by rate to store ratings before the page is opened.
     */
    private val repository = RecipeFirebaseRepository()

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
        uid = Fixtures.signInVerified("Ann Cook").uid
        FirebaseDatabase.getInstance().reference.child("users/author")
            .setValue(User("author", "Bo Baker", "bo@example.com", ""))
    }

    @Test
    fun showsRatingBarsScoreAndSimilarRecipesAndOpensASimilarOne() {
        val lentil = Fixtures.addRecipe("lentil soup", listOf("soup", "vegan"))
        val tomato = Fixtures.addRecipe("tomato soup", listOf("soup"))
        Fixtures.addRecipe("apple pie", listOf("dessert"))
        // Three ratings of 5, 5 and 4: the mean 14 / 3 = 4.67 is shown as "4.7" with "3 reviews".
        rate(lentil, 5, 5, 4)
        open(lentil)

        assertEquals("Lentil soup", text(R.id.txtRecipeName))
        assertEquals("4.7", text(R.id.txtRecipeCount))
        assertEquals("3 reviews", text(R.id.txtReviewCount))
        assertEquals(4.7f, page().findViewById<RatingBar>(R.id.ratingBarWidget).rating, 0.01f)
        val bars = page().findViewById<ViewGroup>(R.id.rating_reviews)
        // One bar per star value, five stars first: two fives, one four, none lower, so progress
        // reads 2, 1, 0, 0, 0.
        assertEquals(listOf(2, 1, 0, 0, 0), (0 until bars.childCount).map {
            ((bars.getChildAt(it) as ViewGroup).getChildAt(1) as ProgressBar).progress
        })
        // Recipes that share the "soup" tag are listed, the open recipe itself included; apple pie
        // has only "dessert" and is left out.
        assertEquals(listOf("Lentil soup", "Tomato soup"), similar().map {
            it.findViewById<TextView>(R.id.edtRecipeName).text.toString()
        })

        // Opening the similar recipe swaps the page and the toolbar title, and records the visit
        // under the user's history keyed by the recipe id.
        similar()[1].performClick()
        Fixtures.idle()
        assertEquals("Tomato soup", text(R.id.txtRecipeName))
        assertEquals("Tomato soup", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(tomato.id, stored("users/$uid/history/${tomato.id}").value)
    }

    @Test
    fun bookmarkStoresTheFavouriteAndATapAgainRemovesIt() {
        val lentil = Fixtures.addRecipe("lentil soup", listOf("soup"))
        open(lentil)

        // The bookmark toggles: the first action stores the id under favourites and the second
        // removes it.
        bookmark()
        assertEquals(lentil.id, stored("users/$uid/favourites/${lentil.id}").value)
        bookmark()
        assertNull(stored("users/$uid/favourites/${lentil.id}").value)
    }

    @Test
    fun authorOpensTheProfileAndAboutShowsTheRecipeWithItsAuthorIngredientsAndSteps() {
        val lentil = Fixtures.addRecipe("lentil soup", listOf("soup"))
        val stored = FirebaseDatabase.getInstance().reference.child("recipe").child(lentil.id)
        stored.child("ingredients").setValue(listOf("1 cup lentils", "2 carrots"))
        // Pushed out of order: the About screen orders steps by the position StepFragment stores.
        stored.child("step").push().setValue(Step("Simmer for 20 minutes").apply { id = "1" })
        stored.child("step").push().setValue(Step("Rinse the lentils").apply { id = "0" })
        open(lentil)
        // The author line reads "by " followed by the stored user's name.
        assertEquals("by Bo Baker", text(R.id.txtAddress))

        page().findViewById<View>(R.id.imgUser).performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_user_profile, nav().currentDestination?.id)
        // The profile screen receives the author's uid as its "uid" argument.
        assertEquals("author", nav().currentBackStackEntry?.arguments?.getString("uid"))

        // Back returns to the recipe page before the About row is tapped.
        activity.onBackPressed()
        Fixtures.idle()
        page().findViewById<View>(R.id.rltAboutTitle).performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_recipe_about, nav().currentDestination?.id)
        // The About title uses the stored lower-case title, unlike the capitalised page header.
        assertEquals("About lentil soup", text(R.id.txtAbout))
        assertEquals("by Bo Baker", text(R.id.txtAddress))
        assertEquals(listOf("1 cup lentils", "2 carrots"), rows(R.id.rvIngredients, R.id.txtIngredients))
        // Step labels count from 1, while the stored ids count from "0".
        assertEquals(listOf("STEP | 1", "STEP | 2"), rows(R.id.rvStep, R.id.textView))
        assertEquals(listOf("Rinse the lentils", "Simmer for 20 minutes"), rows(R.id.rvStep, R.id.txtStep))
    }

    /** The score text is read back into the rating bar, so it keeps a point on a German device too. */
    @Test
    @Config(qualifiers = "de-rDE")
    fun ratedRecipeOpensOnADeviceThatWritesDecimalsWithAComma() {
        val lentil = Fixtures.addRecipe("lentil soup", listOf("soup"))
        rate(lentil, 5, 4)
        open(lentil)

        // 5 and 4 average to 4.5, shown with a point despite the German locale.
        assertEquals("4.5", text(R.id.txtRecipeCount))
        assertEquals(4.5f, page().findViewById<RatingBar>(R.id.ratingBarWidget).rating, 0.01f)
    }

    /** Opens the recipe page from home, as the home sections and the search do. */
    private fun open(recipe: Recipe) {
        // Each open launches a new activity and replaces the activity field.
        activity = Fixtures.launch(MainActivity::class.java).get()
        // Uses the same home-to-recipe action with a "recipeId" argument.
        nav().navigate(R.id.action_nav_home_to_nav_item_recipe, bundleOf("recipeId" to recipe.id))
        Fixtures.idle()
    }

    private fun nav(): NavController = activity.findNavController(R.id.nav_host_fragment)

    /**
     * The nav host is the activity's primary navigation fragment; its primary child is the page on
     * show.
     */
    private fun page(): View = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.primaryNavigationFragment!!.requireView()

    private fun text(id: Int) = page().findViewById<TextView>(id).text.toString()

    private fun rows(list: Int, text: Int): List<String> =
        rows(list).map { it.findViewById<TextView>(text).text.toString() }

    /**
     * Only rows laid out as child views are returned, in on-screen order.
     */
    private fun rows(list: Int): List<View> {
        val rows = page().findViewById<RecyclerView>(list)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
    }

    /**
     * The similar-recipes list on the recipe page.
     */
    private fun similar(): List<View> = rows(R.id.recyclerView)

    private fun bookmark() {
        // Fires the toolbar's bookmark item directly, then idles so the database write is done
        // before it is read.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bookmark, 0)
        Fixtures.idle()
    }

    /**
     * Each star value gets its own rater id and name built from its index, so every value is
     * stored as a separate rating.
     */
    private fun rate(recipe: Recipe, vararg stars: Int) = stars.forEachIndexed { i, star ->
        repository.setRatingByRecipeId(recipe.id, Rating("rater$i", "Rater $i", "", star, "", 1L))
    }
}
