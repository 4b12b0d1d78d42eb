package com.evdavik.recipe.util.layoutManager

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid whose column count follows the available width: as many columns of columnWidth dp as
 * fit, at least one. The count is worked out again when the width changes. Cards made with a
 * fixed width for the horizontal rows fill their column here instead of spilling into the next.
 */
class GridAutoLayoutManager(context: Context, columnWidth: Int) : GridLayoutManager(context, 1) {

    /**
     * dp to px, truncated: 160 dp at density 2.0 gives 320 px.
     */
    private val columnWidthPx: Int = (columnWidth * context.resources.displayMetrics.density).toInt()
    /**
     * Starts at -1 so the first real width always counts as a change.
     */
    private var lastTotalSpace = -1

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val totalSpace = if (orientation == VERTICAL) {
            width - paddingRight - paddingLeft
        } else {
            height - paddingTop - paddingBottom
        }
        // The size is 0 before the first measure, so that pass is skipped; a zero column width
        // would divide by zero.
        if (totalSpace > 0 && totalSpace != lastTotalSpace && columnWidthPx > 0) {
            // 1000 px of space with 320 px columns gives 3 columns; space narrower than one column
            // still gives 1.
            spanCount = maxOf(1, totalSpace / columnWidthPx)
            lastTotalSpace = totalSpace
        }
        super.onLayoutChildren(recycler, state)
    }

    override fun checkLayoutParams(lp: RecyclerView.LayoutParams?): Boolean =
        super.checkLayoutParams(lp) && (orientation != VERTICAL || lp!!.width == RecyclerView.LayoutParams.MATCH_PARENT)

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams =
        super.generateLayoutParams(lp).apply { if (orientation == VERTICAL) width = RecyclerView.LayoutParams.MATCH_PARENT }
}
