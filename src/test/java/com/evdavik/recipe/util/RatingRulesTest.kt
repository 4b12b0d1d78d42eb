/*
 * Checks two rating helpers on a list of Rating values that carry only their stars. The score of a
 * recipe with no ratings is the text "5.0". The bar counts run from five stars down to one and
 * skip out-of-range stars.
 */
package com.evdavik.recipe.util

import com.evdavik.recipe.data.model.Rating
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RatingRulesTest {

    private fun ratings(vararg stars: Int) = stars.map { Rating(rating = it) }.toMutableList()

    // Averages and bars of rated recipes are checked through the recipe page (RecipePageTest).
    @Test
    fun unratedRecipeScoresFive() {
        assertEquals("5.0", getRatingScore(ratings()))
    }

    @Test
    fun barCountsRunFromFiveStarsDownAndSkipStarsOutOfRange() {
        // Counts ordered five to one give [2, 0, 1, 0, 1], because 5, 5, 3 and 1 are counted while
        // 0, 6 and -1 are skipped.
        assertArrayEquals(intArrayOf(2, 0, 1, 0, 1), getRatingArray(ratings(5, 1, 3, 5, 0, 6, -1)))
    }
}
