/*
 * Robolectric tests of the home screen's three pager tabs (main, category and top chart) and of
 * the long-press preview. Each test stores recipes, ratings, tags or posts, launches MainActivity
 * through start(), and reaches a tab's fragment with page(), which looks it up in the home
 * fragment's child manager by the tag the pager gives it. Section lists are read through row() and
 * thumbs(), which first scroll the section into view so its holder exists, then read its title and
 * the recipe titles its nested list has laid out. Tabs other than the first are selected with
 * showTab before page() is called for them.
 */
package com.evdavik.recipe.ui.home

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.Fixtures.stored
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Post
import com.evdavik.recipe.data.model.Rating
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.ui.home.category.CategoryFragment
import com.evdavik.recipe.ui.home.main.MainFragment
import com.evdavik.recipe.ui.home.topChart.TopChartFragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private lateinit var activity: MainActivity
    /**
     * A new instance per test; used by rate() and by the category test to store tags.
     */
    private val repository = RecipeFirebaseRepository()

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
    }

    @Test
    fun mainTabSectionsShowTheStoredRecipesAndATapOpensOne() {
        val uid = Fixtures.signInVerified().uid
        // The prep times set the order of the Quick row: 5 minutes before 90.
        val pancakes = Fixtures.addRecipe("pancakes", listOf("breakfast", "easy"), prepTime = 5)
        // Added after pancakes, and the New row is expected to list it first.
        Fixtures.addRecipe("beef stew", listOf("dinner"), prepTime = 90)
        // push() stores the post under a generated key; posts feed the Kitchen stories row.
        FirebaseDatabase.getInstance().reference.child("post").push()
            .setValue(Post("spring greens", "", "https://example.com/greens"))
        start()
        val sections = page<MainFragment>(0).requireView().findViewById<RecyclerView>(R.id.recyclerView)

        // Rows 1 and 2 aren't checked; row 4 holds only the "easy"-tagged recipe, and row 8 still
        // shows its title with no recipes under it.
        assertEquals("New recipes" to listOf("Beef stew", "Pancakes"), row(sections, 0))
        assertEquals("Quick recipes" to listOf("Pancakes", "Beef stew"), row(sections, 3))
        assertEquals("Easiest recipes" to listOf("Pancakes"), row(sections, 4))
        assertEquals("Kitchen stories" to listOf("Spring greens"), row(sections, 5))
        assertEquals("Dinner recipes" to listOf("Beef stew"), row(sections, 6))
        assertEquals("Breakfast recipes" to listOf("Pancakes"), row(sections, 7))
        assertEquals("Healthy recipes" to emptyList<String>(), row(sections, 8))

        // A kitchen story opens the recipe page, which has no recipe id to show.
        thumbs(sections, 5)[0].performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_recipe_item, nav().currentDestination?.id)
        activity.onBackPressed()
        Fixtures.idle()

        // Row 7 is the breakfast row, whose only thumb is pancakes.
        thumbs(sections, 7)[0].performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_recipe_item, nav().currentDestination?.id)
        assertEquals(pancakes.id, nav().currentBackStackEntry?.arguments?.getString("recipeId"))
        // Opening from home records history and totalViews, as from the favourites and history
        // screens.
        assertEquals(pancakes.id, stored("users/$uid/history/${pancakes.id}").value)
        assertEquals(uid, stored("recipe/${pancakes.id}/totalViews/$uid").value)
    }

    @Test
    fun categoryTabShowsTheTagsAndATagOpensItsCategory() {
        Fixtures.signInVerified()
        // Stores the tags "soup" and "dessert"; the assertions below expect the all list in this
        // order.
        repository.addTags(listOf("soup", "dessert"), arrayListOf())
        // Ratings 3 and 5 make the top list put dessert ahead of soup.
        rate(Fixtures.addRecipe("lentil soup", listOf("soup")), 3)
        rate(Fixtures.addRecipe("apple pie", listOf("dessert")), 5)
        start()
        showTab(1)
        val categories = page<CategoryFragment>(1).requireView()
        val top = categories.findViewById<RecyclerView>(R.id.rvTopCategory)
        val all = categories.findViewById<RecyclerView>(R.id.rvAllCategory)

        assertEquals(listOf("Dessert", "Soup"), tags(top))
        assertEquals(listOf("Soup", "Dessert"), tags(all))

        // The first laid-out child of the all list is Soup, so the category opened carries tag
        // "soup".
        all.getChildAt(0).performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_recipe_category, nav().currentDestination?.id)
        assertEquals("soup", nav().currentBackStackEntry?.arguments?.getString("tag"))
        assertEquals("Soup recipes", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun topChartTabShowsEachTagsRecipesBestRatedFirst() {
        Fixtures.signInVerified()
        // Fruit bowl is in both the healthy and vegetarian rows; rated 5, it leads the healthy row
        // ahead of green salad rated 3.
        rate(Fixtures.addRecipe("green salad", listOf("healthy")), 3)
        rate(Fixtures.addRecipe("fruit bowl", listOf("healthy", "vegetarian")), 5)
        rate(Fixtures.addRecipe("fried chicken", listOf("dinner")), 4)
        start()
        showTab(2)
        val sections = page<TopChartFragment>(2).requireView().findViewById<RecyclerView>(R.id.recyclerView)

        assertEquals("Top healthy recipes" to listOf("Fruit bowl", "Green salad"), row(sections, 0))
        assertEquals("Top vegetarian recipes" to listOf("Fruit bowl"), row(sections, 1))
        assertEquals("Top dinner recipes" to listOf("Fried chicken"), row(sections, 4))
        // A section with no matching recipe still shows its title, with an empty thumb list.
        assertEquals("Top salads" to emptyList<String>(), row(sections, 6))
    }

    /** Main and top chart tabs: a long press before the user's record has arrived still previews. */
    @Test
    fun longPressBeforeTheUserDataArrivesPreviewsTheRecipe() {
        val uid = Fixtures.signInVerified().uid
        // Leaves a signed-in user with no users/<uid> record, the state the doc comment describes.
        FirebaseDatabase.getInstance().reference.child("users").child(uid).removeValue()
        rate(Fixtures.addRecipe("green salad", listOf("healthy")), 4)
        start()
        thumbs(page<MainFragment>(0).requireView().findViewById(R.id.recyclerView), 0)[0].performLongClick()
        Fixtures.idle()
        assertEquals("Add recipe to favourite list", preview())
        // Closes the first sheet before switching tabs.
        ShadowDialog.getLatestDialog().dismiss()

        showTab(2)
        thumbs(page<TopChartFragment>(2).requireView().findViewById(R.id.recyclerView), 0)[0].performLongClick()
        Fixtures.idle()
        assertEquals("Add recipe to favourite list", preview())
    }

    /** The favourite line of the preview sheet a long press opens. */
    private fun preview() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txtFav)?.text?.toString()

    private fun start() {
        activity = Fixtures.launch(MainActivity::class.java).get()
    }

    private fun nav(): NavController = activity.findNavController(R.id.nav_host_fragment)

    /**
     * The activity's primary fragment is the nav host; its own primary fragment is the current
     * destination, the home fragment.
     */
    private fun home(): Fragment = activity.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.primaryNavigationFragment!!

    /** The fragment the home pager shows at position (FragmentStateAdapter tags it "f" + its id). */
    private inline fun <reified T : Fragment> page(position: Int): T =
        home().childFragmentManager.findFragmentByTag("f$position") as T

    private fun showTab(position: Int) {
        // Selecting the tab moves the pager so that page is created; the idle lets that finish
        // before page() looks it up.
        home().requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
        Fixtures.idle()
    }

    /** The section row at position, scrolled into view: its title and the recipe titles it shows. */
    private fun row(sections: RecyclerView, position: Int): Pair<String, List<String>> {
        val holder = holder(sections, position)
        val title = holder.itemView.findViewById<TextView>(R.id.txtTitle).text.toString()
        return title to thumbs(sections, position).map {
            it.findViewById<TextView>(R.id.edtRecipeName).text.toString()
        }
    }

    private fun thumbs(sections: RecyclerView, position: Int): List<View> {
        val nested = holder(sections, position).itemView.findViewById<RecyclerView>(R.id.nestedRecyclerView)
        // Only laid-out children are read, so a long row yields just the thumbs currently on
        // screen.
        return (0 until nested.childCount).map { nested.getChildAt(it) }
    }

    private fun holder(sections: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // Positions below the screen have no holder until scrolled to; without the scroll and
        // idle, the !! below throws.
        sections.scrollToPosition(position)
        Fixtures.idle()
        return sections.findViewHolderForAdapterPosition(position)!!
    }

    private fun tags(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtTag).text.toString() }

    private fun rate(recipe: Recipe, stars: Int) {
        // Each call stores one rating from the same rater with the given stars; the top lists'
        // order follows these star values.
        repository.setRatingByRecipeId(recipe.id, Rating("rater", "Rae", "", stars, "", 1L))
    }
}
