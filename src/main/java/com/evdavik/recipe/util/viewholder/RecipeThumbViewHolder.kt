/*
 * Shows one Recipe as a thumbnail card. bind starts a Glide load of the recipe image with the
 * shared requestOption and fills in the title, rating and time text, and unbind clears that image
 * request. The nested listener interfaces tie click and long-click callbacks to a view holder
 * class.
 */
package com.evdavik.recipe.util.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.util.getRatingScore
import kotlin.reflect.KClass
import smartadapter.viewholder.SmartViewHolder

open class RecipeThumbViewHolder(parentView: ViewGroup) : SmartViewHolder<Recipe>(
    LayoutInflater.from(parentView.context).inflate(R.layout.card_thumb_layout, parentView, false)
) {
    /**
     * Each view is looked up once per holder and reused for every item bound to it.
     */
    private val imageView: ImageView = itemView.findViewById(R.id.imgRecipe)
    private val txtItemTitle: TextView = itemView.findViewById(R.id.edtRecipeName)
    private val txtItemRating: TextView = itemView.findViewById(R.id.txtRecipeCount)
    private val txtItemTime: TextView = itemView.findViewById(R.id.txtFollowing)


    override fun bind(item: Recipe) {

        Glide.with(itemView.context).load(item.imageURL)
            .apply(requestOption).into(imageView)
        txtItemTitle.text = item.title.capitalize()

        txtItemRating.text = getRatingScore(item.rating.values)
        // For a prepTime of 45, the card reads "45 min".
        txtItemTime.text = "${item.prepTime} min"
    }


    override fun unbind() {
        // Clearing cancels any pending load, so a reused holder does not show the previous
        // recipe's image.
        Glide.with(itemView).clear(imageView)
    }


    interface OnItemClickListener : smartadapter.listener.OnItemClickListener {
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = ThumbViewHolder::class
    }

    interface OnItemLongClickListener : smartadapter.listener.OnItemLongClickListener {
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = ThumbViewHolder::class
    }


}
