/*
 * Adds a companion factory to the nested-list holder; it turns a plain (view, event id, position)
 * lambda into that holder's more-button listener.
 */
package com.evdavik.recipe.util.viewholder

import android.view.View
import android.view.ViewGroup

class NewRecipeViewHolder(parentView: ViewGroup) : NestedRecyclerViewHolder(parentView) {

    companion object {
        fun onMoreButtonClickListener(viewEvent: (view: View?, viewEventId: Int, position: Int) -> Unit) =
            object : NestedRecyclerViewHolder.OnMoreButtonClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    // Forwards each event unchanged. viewHolderType is not overridden, so the
                    // parent interface's value applies.
                    viewEvent.invoke(view, viewEventId, position)
                }
            }
    }

}
