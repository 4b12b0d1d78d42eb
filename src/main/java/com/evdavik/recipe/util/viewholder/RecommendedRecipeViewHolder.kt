/*
 * Uses the nested-list holder unchanged and adds a factory that turns a Kotlin lambda into an
 * OnMoreButtonClickListener.
 */
package com.evdavik.recipe.util.viewholder

import android.view.View
import android.view.ViewGroup

class RecommendedRecipeViewHolder(parentView: ViewGroup):
    NestedRecyclerViewHolder(parentView) {

    companion object {
        fun onMoreButtonClickListener(viewEvent: (view: View, viewEventId: Int, position: Int) -> Unit)
                : NestedRecyclerViewHolder.OnMoreButtonClickListener =
            object : NestedRecyclerViewHolder.OnMoreButtonClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    // Each event is passed on with its view, event id and position unchanged.
                    viewEvent(view, viewEventId, position)
                }
            }

    }


}
