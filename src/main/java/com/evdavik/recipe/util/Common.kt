/*
 * Summarizes ratings as a one-decimal average string and as per-star counts.
 */
package com.evdavik.recipe.util

import com.evdavik.recipe.data.model.Rating
import java.util.Locale

/**
 * Sums, then divides by the count in US locale. For example, 4, 5 and 5 give 14.0 / 3, formatted
 * as "4.7". An empty collection returns "5.0" without dividing.
 */
fun getRatingScore(ratings: MutableCollection<Rating>): String {
    var ratingSum: Float = 0.0f
    ratings.forEach { rating ->
        ratingSum += rating.rating
    }
    return if (ratings.isNotEmpty())
        String.format(Locale.US, "%.1f", (ratingSum.div(ratings.size)))
    else
        "5.0"
}

fun getRatingArray(ratings: MutableCollection<Rating>): IntArray {
    var rateNo5 = 0
    var rateNo4 = 0
    var rateNo3 = 0
    var rateNo2 = 0
    var rateNo1 = 0
    // Ratings outside 1 to 5 are not counted.
    ratings.forEach { rating ->
        when (rating.rating) {
            1 -> rateNo1 += 1
            2 -> rateNo2 += 1
            3 -> rateNo3 += 1
            4 -> rateNo4 += 1
            5 -> rateNo5 += 1
        }
    }

    // counts ordered from 5 stars down to 1 star
    return intArrayOf(rateNo5, rateNo4, rateNo3, rateNo2, rateNo1)
}

const val REQ_CODE_SPEECH_INPUT = 200
