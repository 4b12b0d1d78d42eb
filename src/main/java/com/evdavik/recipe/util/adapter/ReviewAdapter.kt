/*
 * Lists reviews (Rating items) in a RecyclerView using the item_review layout, and setReviews
 * replaces the list and rebinds every row. Each bind loads the reviewer's image through Glide as a
 * circle, then fills in the name, formatted date, comment text and star widget from one Rating.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Rating
import java.text.DateFormat
import java.util.Date

class ReviewAdapter(context: Context) : RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder>() {

    companion object {
        val TAG = ReviewAdapter::class.simpleName
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var ratings: List<Rating> = emptyList()

    inner class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imgUser: ImageView = itemView.findViewById(R.id.imgUser)
        val imgOption: ImageView = itemView.findViewById(R.id.imgOption)

        val txtName: TextView = itemView.findViewById(R.id.txtName)
        val txtDate: TextView = itemView.findViewById(R.id.txtDate)
        val txtComment: TextView = itemView.findViewById(R.id.txtComment)

        val ratingBarWidget: RatingBar = itemView.findViewById(R.id.ratingBarWidget)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
        val view: View = inflater.inflate(R.layout.item_review, parent, false)
        return ReviewViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        val rating: Rating = ratings[position]

        // No placeholder or error drawable is set here, unlike the card adapters.
        Glide.with(holder.imgUser.context)
            .load(rating.imageURL)
            .apply(RequestOptions.circleCropTransform())
            .into(holder.imgUser)
        holder.txtName.text = rating.name
        // rating.date goes to java.util.Date as milliseconds since the epoch and is printed in the
        // default locale's medium date style.
        holder.txtDate.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(rating.date))
        holder.txtComment.text = rating.comment
        // RatingBar.rating takes a Float, hence the conversion.
        holder.ratingBarWidget.rating = rating.rating.toFloat()
    }

    override fun getItemCount(): Int {
        return ratings.size
    }

    internal fun setReviews(ratings: List<Rating>){
        this.ratings = ratings
        // Keeps the given list reference rather than a copy, then redraws all rows.
        notifyDataSetChanged()
    }
}
