package com.evdavik.recipe.util.viewholder

import android.view.ViewGroup
import kotlin.reflect.KClass
import smartadapter.viewholder.SmartViewHolder

/**
 * The section row of the kitchen story banners; the same row as NestedRecyclerViewHolder, with
 * its own more-button listener type.
 */
open class BannerNestedRecyclerViewHolder(parentView: ViewGroup) : NestedRecyclerViewHolder(parentView) {

    interface OnMoreButtonClickListener : NestedRecyclerViewHolder.OnMoreButtonClickListener {
        /**
         * Reports this holder type instead of the inherited one, telling this listener apart from
         * the plain nested row's.
         */
        override val viewHolderType: KClass<out SmartViewHolder<*>> get() = BannerNestedRecyclerViewHolder::class
    }
}
