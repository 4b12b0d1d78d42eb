/*
 * Shows one Recipe in a large thumbnail card. The constructor inflates card_thumb_large_layout
 * without attaching it to the parent, and the fields look up the image and text views once. bind
 * refills those views for each item, and unbind stops the image load. Two nested interfaces tie
 * click and long-click listeners to this holder class.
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

class LargeThumbViewHolder(parentView: ViewGroup) :
    SmartViewHolder<Recipe>(LayoutInflater.from(parentView.context).inflate(R.layout.card_thumb_large_layout, parentView, false)) {

    private val imageView: ImageView = itemView.findViewById(R.id.imgRecipe)
    private val txtItemTitle: TextView = itemView.findViewById(R.id.edtRecipeName)
    private val txtItemRating: TextView = itemView.findViewById(R.id.txtRecipeCount)
    private val txtItemTime: TextView = itemView.findViewById(R.id.txtFollowing)

    override fun bind(item: Recipe) {

        // The Glide request is keyed to itemView, which lets unbind clear the same target when the
        // holder is recycled.
        Glide.with(itemView)
            .load(item.imageURL)
            .apply(requestOption)
            .into(imageView)

        // Setters

        txtItemTitle.text = item.title.capitalize()
        // The rating text is whatever getRatingScore builds from item.rating.values.
        txtItemRating.text = getRatingScore(item.rating.values)
        // The prep time in minutes is shown with " min" appended, so a value of 25 reads "25
        // min".
        txtItemTime.text = "${item.prepTime} min"


    }

    /**
     * Clears the Glide request tied to the image view when the holder is unbound.
     */
    override fun unbind() {
        Glide.with(itemView).clear(imageView)
    }

    interface OnItemClickListener : smartadapter.listener.OnItemClickListener {
        /**
         * Reports this class as the holder type, so the listener applies only to large thumbnail
         * rows.
         */
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = LargeThumbViewHolder::class
    }

    interface OnItemLongClickListener : smartadapter.listener.OnItemLongClickListener {
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = LargeThumbViewHolder::class
    }

}
