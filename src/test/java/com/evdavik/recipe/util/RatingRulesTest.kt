package com.evdavik.recipe.util

import com.evdavik.recipe.data.model.Rating
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RatingRulesTest {

    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun ratings(vararg stars: Int) = stars.map { Rating(rating = it) }.toMutableList()

    @Test
    fun scoreIsTheAverageToOneDecimalAndFiveWhenUnrated() {
        assertEquals("5.0", getRatingScore(ratings()))
        assertEquals("4.0", getRatingScore(ratings(4, 5, 3)))
        assertEquals("3.7", getRatingScore(ratings(5, 5, 1)))
        // The recipe page parses the score back into its rating bar, on a German device too.
        Locale.setDefault(Locale.GERMANY)
        assertEquals(4.5f, getRatingScore(ratings(4, 5)).toFloat())
    }

    @Test
    fun barCountsRunFromFiveStarsDownAndSkipOutOfRange() {
        assertArrayEquals(intArrayOf(0, 0, 0, 0, 0), getRatingArray(ratings()))
        assertArrayEquals(intArrayOf(2, 0, 1, 0, 1), getRatingArray(ratings(5, 1, 3, 5, 0, 6, -1)))
    }
}
