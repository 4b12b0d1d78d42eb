/*
 * Binds a Recipe into the small thumbnail layout. That layout uses the same view ids as the
 * regular card, so bind fills the image, title, rating and time the same way. Its listener
 * interfaces report SmallThumbViewHolder as their holder type.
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

class SmallThumbViewHolder(parentView: ViewGroup) : SmartViewHolder<Recipe>(
    LayoutInflater.from(parentView.context).inflate(R.layout.card_thumb_small_layout, parentView, false)
) {
    private val imageView: ImageView = itemView.findViewById(R.id.imgRecipe)
    private val txtItemTitle: TextView = itemView.findViewById(R.id.edtRecipeName)
    private val txtItemRating: TextView = itemView.findViewById(R.id.txtRecipeCount)
    private val txtItemTime: TextView = itemView.findViewById(R.id.txtFollowing)

    override fun bind(item: Recipe) {

        // Glide.with(itemView) ties the request to the lifecycle of the screen that holds the
        // view. If the load fails, the error drawable from requestOption is shown.
        Glide.with(itemView).load(item.imageURL)
            .apply(requestOption)
            .into(imageView)

        // capitalize upper-cases only the first character, so "pasta bake" becomes "Pasta bake".
        txtItemTitle.text = item.title.capitalize()
        txtItemRating.text = getRatingScore(item.rating.values)
        txtItemTime.text = "${item.prepTime} min"
    }


    override fun unbind() {
        // Clearing cancels an in-flight load, so a reused holder does not show the previous
        // recipe's image.
        Glide.with(itemView).clear(imageView)
    }

    interface OnItemClickListener : smartadapter.listener.OnItemClickListener {
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = SmallThumbViewHolder::class
    }

    interface OnItemLongClickListener : smartadapter.listener.OnItemLongClickListener {
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = SmallThumbViewHolder::class
    }

}
