/*
 * Defines requestOption, which the recipe and post thumbnail holders use, and the standard Recipe
 * thumbnail card. Each bind starts an asynchronous Glide load of the recipe image into the card
 * and sets the title, rating and prep-time text directly. unbind cancels the image load.
 */
package com.evdavik.recipe.util.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.util.getRatingScore
import kotlin.reflect.KClass
import smartadapter.viewholder.SmartViewHolder

/**
 * It is internal, so the holders across the module share one instance. On a failed load the
 * placeholder drawable is shown, and the image is center-cropped before its corners are rounded
 * with a 20 pixel radius.
 */
internal val requestOption: RequestOptions = RequestOptions()
    .error(R.drawable.image_placeholder)
    .transform(CenterCrop(), RoundedCorners(20))

open class ThumbViewHolder(parentView: ViewGroup) : SmartViewHolder<Recipe>(
    LayoutInflater.from(parentView.context).inflate(R.layout.card_thumb_layout, parentView, false)
) {
    private val imageView: ImageView = itemView.findViewById(R.id.imgRecipe)
    private val txtItemTitle: TextView = itemView.findViewById(R.id.edtRecipeName)
    private val txtItemRating: TextView = itemView.findViewById(R.id.txtRecipeCount)
    private val txtItemTime: TextView = itemView.findViewById(R.id.txtFollowing)


    override fun bind(item: Recipe) {

        Glide.with(itemView.context).load(item.imageURL)
            .apply(requestOption).into(imageView)
        txtItemTitle.text = item.title.capitalize()

        // getRatingScore receives the values of item.rating, and its result is shown as is.
        txtItemRating.text = getRatingScore(item.rating.values)
        txtItemTime.text = "${item.prepTime} min"
    }


    override fun unbind() {
        Glide.with(itemView).clear(imageView)
    }


    interface OnItemClickListener : smartadapter.listener.OnItemClickListener {
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = ThumbViewHolder::class
    }

    interface OnItemLongClickListener : smartadapter.listener.OnItemLongClickListener {
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = ThumbViewHolder::class
    }


}
