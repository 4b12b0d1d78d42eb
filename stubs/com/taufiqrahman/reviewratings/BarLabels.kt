// Replacement for the reviewratings library (com.taufiqrahman.reviewratings), which no registry
// serves: the labels of the rating bars, one per bar, from 5 stars down to 1 (the order of the
// counts the app passes to RatingReviews.createRatingBars).
package com.taufiqrahman.reviewratings

object BarLabels {
    @JvmField
    val STYPE3 = arrayOf("5 ★", "4 ★", "3 ★", "2 ★", "1 ★")
}
