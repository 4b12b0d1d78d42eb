/*
 * Adds a companion factory to the banner nested-list holder; it turns a plain (view, event id,
 * position) lambda into that holder's more-button listener.
 */
package com.evdavik.recipe.util.viewholder

import android.view.View
import android.view.ViewGroup

class KitchenStoryViewHolder(parentView: ViewGroup) : BannerNestedRecyclerViewHolder(parentView) {

    companion object {
        fun onMoreButtonClickListener(viewEvent: (view: View?, viewEventId: Int, position: Int) -> Unit) =
            object : BannerNestedRecyclerViewHolder.OnMoreButtonClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    // Forwards each event unchanged. viewHolderType is not overridden, so the
                    // parent interface's value applies.
                    viewEvent.invoke(view, viewEventId, position)
                }
            }
    }

}
