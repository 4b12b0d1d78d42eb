/*
 * Adds a companion factory to the nested-list holder that wraps a (view, event id, position)
 * lambda as its more-button listener. Unlike some sibling holders, it also names this class as the
 * listener's holder type.
 */
package com.evdavik.recipe.util.viewholder

import android.view.View
import android.view.ViewGroup
import kotlin.reflect.KClass
import smartadapter.viewholder.SmartViewHolder

class MightLikeViewHolder(parentView: ViewGroup) : NestedRecyclerViewHolder(parentView) {

    companion object {
        fun onMoreButtonClickListener(viewEvent: (view: View?, viewEventId: Int, position: Int) -> Unit) =
            object : NestedRecyclerViewHolder.OnMoreButtonClickListener {
                override fun onViewEvent(view: View, viewEventId: Int, position: Int) {
                    viewEvent(view, viewEventId, position)
                }

                // Ties the listener to MightLikeViewHolder rows.
                override val viewHolderType: KClass<out SmartViewHolder<*>> get() = MightLikeViewHolder::class

            }
    }

}
