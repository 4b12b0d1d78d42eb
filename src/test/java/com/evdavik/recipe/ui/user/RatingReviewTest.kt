/*
 * Checks the rating and review screens of MainActivity, reached by direct navigation with the
 * arguments the recipe page passes. A rating opens with its stars prefilled and can be changed
 * with a tap. Posting it stores the stars, comment, name and uid at recipe/<recipeId>/rating/<uid>
 * and returns home. The post still stores the stars when the user's record is missing. The review
 * list filters by star chip and shows the count of listed reviews in its title. Stars are counted
 * by the drawable resource each star image was built from, and names are read from the rows the
 * RecyclerView lays out.
 */
package com.evdavik.recipe.ui.user

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.Fixtures.stored
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Rating
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RatingReviewTest {

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
    }

    @After
    fun tearDown() = Fixtures.closeLaunched()

    @Test
    fun ratingARecipeStoresTheChosenStarsUnderTheUser() {
        // The returned user supplies the uid that becomes the key of the stored rating.
        val user = Fixtures.signInVerified("Ann Cook")
        val recipe = Fixtures.addRecipe("Pea soup", listOf("soup"))
        val activity = launch(MainActivity::class.java)
        val nav = activity.findNavController(R.id.nav_host_fragment)
        // As the recipe page opens it after a tap on its fourth star.
        nav.navigate(R.id.nav_user_rating, bundleOf("userRating" to 4, "recipeId" to recipe.id))
        Fixtures.idle()
        val view = current(activity).requireView()
        // The userRating argument of 4 prefills four filled stars before anything is tapped.
        assertEquals(4, filledStars(view))

        view.findViewById<ImageView>(R.id.imgRating2).performClick()
        // Tapping the second star lowers the rating from 4 to 2, leaving only the first two stars
        // filled.
        assertEquals(2, filledStars(view))
        view.findViewById<TextInputEditText>(R.id.edtAboutText).setText("Too salty")
        shadowOf(activity).clickMenuItem(R.id.action_post)
        Fixtures.idle()

        // The rating is read back from the stored path recipe/<recipeId>/rating/<uid> and mapped
        // to Rating.
        val stored = stored("recipe/${recipe.id}/rating/${user.uid}").getValue(Rating::class.java)!!
        // All four fields are compared as one list, so a single failure shows every mismatch at
        // once.
        assertEquals(listOf(2, "Too salty", "Ann Cook", user.uid),
            listOf(stored.rating, stored.comment, stored.name, stored.uid))
        assertEquals(R.id.nav_home, nav.currentDestination!!.id)
    }

    @Test
    fun postingBeforeTheUserDataArrivesStillStoresTheRating() {
        val user = Fixtures.signInVerified("Ann Cook")
        // Deleting users/<uid> removes the record the name would come from, so the post goes ahead
        // without the user data.
        FirebaseDatabase.getInstance().reference.child("users").child(user.uid).removeValue()
        val recipe = Fixtures.addRecipe("Pea soup", listOf("soup"))
        val activity = launch(MainActivity::class.java)
        activity.findNavController(R.id.nav_host_fragment)
            .navigate(R.id.nav_user_rating, bundleOf("userRating" to 3, "recipeId" to recipe.id))
        Fixtures.idle()
        shadowOf(activity).clickMenuItem(R.id.action_post)
        Fixtures.idle()

        // Only the stars are asserted, since no name could be loaded for the user.
        assertEquals(3, stored("recipe/${recipe.id}/rating/${user.uid}").getValue(Rating::class.java)!!.rating)
    }

    @Test
    fun reviewsShowOnlyTheChosenStarOrAll() {
        Fixtures.signInVerified()
        val recipe = Fixtures.addRecipe("Pea soup", listOf("soup"))
        val repository = RecipeFirebaseRepository()
        // Three ratings are stored: Bea and Dee give five stars and Cal gives four. The chips
        // below must split them 2 / 1 / 0.
        repository.setRatingByRecipeId(recipe.id, Rating("u1", "Bea", "", 5, "Lovely", 1L))
        repository.setRatingByRecipeId(recipe.id, Rating("u2", "Cal", "", 4, "Fine", 2L))
        repository.setRatingByRecipeId(recipe.id, Rating("u3", "Dee", "", 5, "Again", 3L))
        val activity = launch(MainActivity::class.java)
        activity.findNavController(R.id.nav_host_fragment).navigate(
            R.id.nav_user_review, bundleOf("recipeId" to recipe.id, "recipeTitle" to "Pea soup"))
        Fixtures.idle()
        val view = current(activity).requireView()
        val title = view.findViewById<TextView>(R.id.txtTagTitle)
        assertEquals(listOf("Bea", "Cal", "Dee"), shownNames(view))
        // The title counts only the reviews currently listed. It reads 3 with no filter and
        // follows each chip below.
        assertEquals("3 reviews", title.text.toString())

        view.findViewById<Chip>(R.id.chip5).performClick()
        Fixtures.idle()
        assertEquals(listOf("Bea", "Dee"), shownNames(view))
        assertEquals("2 reviews", title.text.toString())

        view.findViewById<Chip>(R.id.chip4).performClick()
        Fixtures.idle()
        assertEquals(listOf("Cal"), shownNames(view))

        view.findViewById<Chip>(R.id.chip1).performClick()
        Fixtures.idle()
        // No rating has one star, so the list is empty and the title reads "0 reviews".
        assertEquals(emptyList<String>(), shownNames(view))
        assertEquals("0 reviews", title.text.toString())

        view.findViewById<Chip>(R.id.chipAll).performClick()
        Fixtures.idle()
        // chipAll clears the star filter and brings back all three reviews.
        assertEquals(listOf("Bea", "Cal", "Dee"), shownNames(view))
    }

    private fun current(activity: MainActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!

    private fun filledStars(view: View) =
        listOf(R.id.imgRating1, R.id.imgRating2, R.id.imgRating3, R.id.imgRating4, R.id.imgRating5)
            .count { id ->
                val drawable = view.findViewById<ImageView>(id).drawable
                // A star counts as filled when its drawable was created from the filled-star
                // resource; any other drawable counts as empty.
                shadowOf(drawable).createdFromResId == R.drawable.ic_baseline_star_24
            }

    /** The reviewers' names in the rows the list lays out. */
    private fun shownNames(view: View): List<String> {
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        // The list gets an exact 1080×1920 measure and layout so it creates rows. childCount
        // covers only rows that fit, which is room enough for three.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.txtName).text.toString()
        }
    }

    private fun <T : Activity> launch(type: Class<T>): T =
        Fixtures.launch(type).get()
}
