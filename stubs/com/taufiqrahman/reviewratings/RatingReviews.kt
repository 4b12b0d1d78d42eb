// Stand-in for the review-ratings bar chart view (com.taufiqrahman.reviewratings), which no registry
// serves: one labelled horizontal bar for each star level, scaled against a maximum.
package com.taufiqrahman.reviewratings

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class RatingReviews(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    fun createRatingBars(maxBarValue: Int, barLabels: Array<String>, colors: IntArray, raters: IntArray) {
        removeAllViews()
        raters.forEachIndexed { i, value ->
            val row = LinearLayout(context)
            row.addView(TextView(context).apply { text = barLabels[i] }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = maxBarValue
                progress = value
                progressTintList = ColorStateList.valueOf(colors[i])
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 4f))
            addView(row)
        }
    }
}
