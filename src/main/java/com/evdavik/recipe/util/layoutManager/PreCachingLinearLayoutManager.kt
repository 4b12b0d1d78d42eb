package com.evdavik.recipe.util.layoutManager

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager that lays out one screen height beyond each visible edge, so
 * rows are bound before they scroll into view.
 */
class PreCachingLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    /**
     * Read once at construction: a 2000 px tall screen lays out 2000 px above and 2000 px below.
     */
    private val extraLayoutSpace: Int = context.resources.displayMetrics.heightPixels

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // Index 0 is the space before the start edge, index 1 the space after the end edge.
        extraLayoutSpace[0] = this.extraLayoutSpace
        extraLayoutSpace[1] = this.extraLayoutSpace
    }

    companion object {
        /**
         * A new manager on each call: a layout manager serves one RecyclerView only.
         */
        fun getInstance(context: Context): PreCachingLinearLayoutManager {
            return PreCachingLinearLayoutManager(context)
        }
    }
}
