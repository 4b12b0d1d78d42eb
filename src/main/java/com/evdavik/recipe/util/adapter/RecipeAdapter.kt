/*
 * Shows Recipe items as thumbnail cards in a RecyclerView. setRecipe swaps the list and triggers a
 * full rebind. onBindViewHolder loads the recipe image through Glide, then fills in the title, an
 * average rating string from getRatingScore and the preparation time. Card taps and long presses
 * go to the caller's listeners with the view, bound position and recipe. Both listeners are
 * lateinit, so they must be registered before the first such event.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Rating
import com.evdavik.recipe.data.model.Recipe

class RecipeAdapter(context: Context) : RecyclerView.Adapter<RecipeAdapter.SimilarRecipeViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, recipe: Recipe)
    }

    interface OnItemLongClickListener {
        fun onItemLongClicked(view: View, position: Int, recipe: Recipe)
    }

    private lateinit var mOnItemClickListener: OnItemClickListener

    private lateinit var mOnItemLongClickListener: OnItemLongClickListener

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var recipe: List<Recipe> = emptyList()

    /**
     * Uses the placeholder drawable during loading and on error, then applies a center crop
     * followed by 20-pixel rounded corners.
     */
    private val requestOption = RequestOptions()
        .error(R.drawable.image_placeholder)
        .placeholder(R.drawable.image_placeholder)
        .transform(CenterCrop(), RoundedCorners(20))

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        mOnItemLongClickListener = listener
    }

    inner class SimilarRecipeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val layout: ConstraintLayout = itemView.findViewById(R.id.card_thumb_layout)

        val imageView: ImageView = itemView.findViewById(R.id.imgRecipe)
        val txtItemTitle: TextView = itemView.findViewById(R.id.edtRecipeName)

        val txtItemRating: TextView = itemView.findViewById(R.id.txtRecipeCount)
        val txtItemTime: TextView = itemView.findViewById(R.id.txtFollowing)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimilarRecipeViewHolder {
        val view: View = inflater.inflate(R.layout.card_thumb_layout, parent, false)
        return SimilarRecipeViewHolder(view)
    }

    override fun onBindViewHolder(holder: SimilarRecipeViewHolder, position: Int) {
        // This local shadows the recipe list field, which is why the click handlers below reach
        // the list through this@RecipeAdapter.
        val recipe: Recipe = recipe[position]
        Glide.with(holder.imageView.context)
            .load(recipe.imageURL)
            .apply(requestOption)
            .into(holder.imageView)

        // capitalize uppercases only the first character, so "pasta bake" becomes "Pasta bake".
        holder.txtItemTitle.text = recipe.title.capitalize()
        holder.txtItemRating.text = getRatingScore(recipe.rating.values)
        // A prepTime of 25 shows as "25 min".
        holder.txtItemTime.text = "${recipe.prepTime} min"
        holder.layout.setOnClickListener {
            // Reports the position captured at bind time; setRecipe's full rebind refreshes it
            // when the list changes.
            mOnItemClickListener.onItemClicked(
                it,
                position,
                this@RecipeAdapter.recipe[position]
            )
        }
        holder.layout.setOnLongClickListener {
            mOnItemLongClickListener.onItemLongClicked(
                it,
                position,
                this@RecipeAdapter.recipe[position]
            )
            // Consumes the long press so it does not also fire the click listener.
            true
        }
    }

    internal fun setRecipe(recipe: List<Recipe>) {
        this.recipe = recipe
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return recipe.size
    }

    // Average rating with one decimal; "5.0" when there are no ratings yet
    private fun getRatingScore(ratings: Collection<Rating>): String {
        // Sums every rating and then divides once, so ratings 4, 5 and 3 give 12.0 / 3, shown as
        // "4.0". String.format uses the default locale, so the decimal separator may be a comma.
        var sum = 0.0f
        for (rating in ratings) {
            sum += rating.rating
        }
        return if (ratings.isNotEmpty()) {
            String.format("%.1f", sum / ratings.size)
        } else {
            "5.0"
        }
    }
}
