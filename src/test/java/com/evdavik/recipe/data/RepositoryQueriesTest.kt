/*
 * Runs RecipeFirebaseRepository's list queries against the in-memory database, which reset empties
 * before each test. Recipes are saved through the repository itself, and each LiveData result is
 * read after idling the main looper. The tests compare ids in order, so they fix both which
 * recipes a query keeps and how it sorts them. The limited (true) variants are checked to stop at
 * 15, while the unlimited ones return every match.
 */
package com.evdavik.recipe.data

import androidx.lifecycle.LiveData
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.data.model.Rating
import com.evdavik.recipe.data.model.Recipe
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository queries the home sections, the search, the top chart and the category list rest on. */
@RunWith(RobolectricTestRunner::class)
class RepositoryQueriesTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own repository.
     */
    private val repository = RecipeFirebaseRepository()

    @Before
    fun setUp() {
        Fixtures.reset()
    }

    @Test
    fun tagQueryKeepsEligibleRecipesWithTheTagAndTheLimitedOneStopsAt15() {
        // The ids are zero-padded so that string order matches save order: s01 to s16, with s10
        // sorting after s09.
        val soups = (1..16).map { "s%02d".format(it) }
        soups.forEach { save(it, "soup $it", listOf("winter", "soup")) }
        // s00 carries the tag and would sort first, but eligible = false must keep it out of both
        // results.
        save("s00", "hidden soup", listOf("soup"), eligible = false)
        save("x01", "beef stew", listOf("stew"))

        // There are 16 matching soups. The limited query returns s01 to s15, the full one all 16,
        // and the stew query shows x01 is kept only under its own tag.
        assertEquals(soups.take(15), ids(repository.getRecipeByRecipeTag("soup", true)))
        assertEquals(soups, ids(repository.getRecipeByRecipeTag("soup", false)))
        assertEquals(listOf("x01"), ids(repository.getRecipeByRecipeTag("stew", true)))
    }

    /** New, quick and trending rank every eligible recipe first, then the limited lists keep the top 15. */
    @Test
    fun newQuickAndTrendingRankAllRecipesBeforeTakingTheFirst15() {
        val all = (1..16).map { "r%02d".format(it) }
        // r16 is the newest and the quickest; r01 the oldest and the slowest.
        all.forEachIndexed { i, id -> save(id, "dish $id", listOf("main"), prepTime = 100 - i, published = 1000L + i) }
        // z99 would lead both orders, since it is newest and quickest, but it is not eligible.
        save("z99", "draft", listOf("main"), prepTime = 1, published = 9999L, eligible = false)
        listOf("a", "b", "c").forEach { repository.setTotalView(it, "r03") }
        listOf("a", "b").forEach { repository.setTotalView(it, "r07") }
        // r03 ends with 3 distinct viewers and r07 with 2, while the rest have none. If a's repeat
        // counted, r07 would tie r03 at 3.
        repository.setTotalView("a", "r07") // a second view by the same person counts once

        val newestFirst = all.reversed()
        assertEquals(newestFirst.take(15), ids(repository.getNewRecipeList(true)))
        assertEquals(newestFirst, ids(repository.getNewRecipeList(false)))
        assertEquals(newestFirst.take(15), ids(repository.getQuickRecipeList(true)))
        assertEquals(newestFirst, ids(repository.getQuickRecipeList(false)))
        assertEquals(listOf("r03", "r07"), ids(repository.getTrendingRecipeList(true)).take(2))
        // Past the first two, only counts are checked, because the recipes with zero views have no
        // asserted order among themselves.
        assertEquals(15, ids(repository.getTrendingRecipeList(true)).size)
        assertEquals(16, ids(repository.getTrendingRecipeList(false)).size)
    }

    @Test
    fun searchMatchesPartOfTheTitleAmongEligibleRecipes() {
        save("c1", "chocolate cake", listOf("dessert"))
        save("c2", "carrot cake", listOf("dessert"))
        save("c3", "beef stew", listOf("dinner"))
        save("c4", "cake pops", listOf("dessert"), eligible = false)

        assertEquals(listOf("c1", "c2"), ids(repository.getSearchResult("cake")))
        // "late ca" spans the space in "chocolate cake", so matching works on the whole title
        // string, not on words.
        assertEquals(listOf("c1"), ids(repository.getSearchResult("late ca")))
        // No match gives an empty list, not null.
        assertEquals(emptyList<String>(), ids(repository.getSearchResult("pie")))
    }

    /** The top chart rows and the top categories: best average rating first, unrated recipes last. */
    @Test
    fun topRatedListsRankByAverageRatingWithUnratedLast() {
        save("t1", "salad", listOf("healthy", "quick"))
        save("t2", "smoothie", listOf("healthy", "vegan"))
        save("t3", "porridge", listOf("healthy", "budget"))
        save("t4", "stew", listOf("dinner"))
        // t1 averages 4.5 from 5 and 4, t2 averages 5, t4 averages 3, and t3 has no ratings. So
        // "healthy" gives t2, t1, then t3 last.
        rate("t1", 5, 4)
        rate("t2", 5)
        rate("t4", 3)

        assertEquals(listOf("t2", "t1", "t3"), ids(repository.getTopRatedRecipeListByTag("healthy", false)))
        // vegan ranks through t2 at 5, quick through t1 at 4.5 and dinner through t4 at 3. budget
        // is carried only by the unrated t3, so it comes last.
        assertEquals(listOf("healthy", "vegan", "quick", "dinner", "budget"), repository.getTopCategoryList().now())
    }

    private fun save(id: String, title: String, tags: List<String>, prepTime: Int = 10,
                     published: Long = 1L, eligible: Boolean = true) {
        repository.setRecipe(Recipe(id, "About $title", "", listOf("1 egg"), prepTime, published, 2,
            HashMap(), tags, title, "author", eligible = eligible))
    }

    /**
     * Each star gets its own rater id (rater0, rater1, and so on).
     */
    private fun rate(recipeId: String, vararg stars: Int) = stars.forEachIndexed { i, star ->
        repository.setRatingByRecipeId(recipeId, Rating("rater$i", "Rater $i", "", star, "", 1L))
    }

    /**
     * Reads value directly, with no observer attached, after running pending main-looper work. The
     * result is null if the query has posted nothing yet.
     */
    private fun <T> LiveData<T>.now(): T? {
        Fixtures.idle()
        return value
    }

    /**
     * The !! fails the test when a query has posted no list.
     */
    private fun ids(list: LiveData<List<Recipe>>) = list.now()!!.map { it.id }
}
