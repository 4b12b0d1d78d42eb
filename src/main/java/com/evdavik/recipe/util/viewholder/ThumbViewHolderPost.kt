/*
 * Shows a Post in the same card layout that recipes use, with only the image and title filled in.
 * bind loads imgUrl through Glide with the shared requestOption and hides the rating and timer
 * views, and unbind clears the image request. Its listener interfaces report ThumbViewHolderPost
 * as the holder type.
 */
package com.evdavik.recipe.util.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Post
import kotlin.reflect.KClass
import smartadapter.viewholder.SmartViewHolder

open class ThumbViewHolderPost(parentView: ViewGroup) : SmartViewHolder<Post>(
    LayoutInflater.from(parentView.context).inflate(R.layout.card_thumb_layout, parentView, false)
) {
    private val imageView: ImageView = itemView.findViewById(R.id.imgRecipe)
    /**
     * The two icon views are looked up only so that bind can hide them along with the rating and
     * time text.
     */
    private val imgRatingCount: ImageView = itemView.findViewById(R.id.imgRatingCount)
    private val imgTimer: ImageView = itemView.findViewById(R.id.imgTimer)
    private val txtItemTitle: TextView = itemView.findViewById(R.id.edtRecipeName)
    private val txtItemRating: TextView = itemView.findViewById(R.id.txtRecipeCount)
    private val txtItemTime: TextView = itemView.findViewById(R.id.txtFollowing)


    override fun bind(item: Post) {

        Glide.with(itemView.context).load(item.imgUrl)
            .apply(requestOption).into(imageView)
        txtItemTitle.text = item.title.capitalize()

        // Posts have no rating or preparation time, so those parts of the card are hidden
        imgRatingCount.visibility = View.INVISIBLE
        // INVISIBLE rather than GONE keeps the hidden views' space, so the card keeps the same
        // size and layout as a recipe card.
        imgTimer.visibility = View.INVISIBLE
        txtItemRating.visibility = View.INVISIBLE
        txtItemTime.visibility = View.INVISIBLE
    }


    override fun unbind() {
        // This cancels any pending image load before the holder is reused for another post.
        Glide.with(itemView).clear(imageView)
    }


    interface OnItemClickListener : smartadapter.listener.OnItemClickListener {
        /**
         * Listeners report ThumbViewHolderPost, so they are matched to post thumbs.
         */
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = ThumbViewHolderPost::class
    }

    interface OnItemLongClickListener : smartadapter.listener.OnItemLongClickListener {
        override fun getViewHolderType(): KClass<out SmartViewHolder<*>> = ThumbViewHolderPost::class
    }


}
