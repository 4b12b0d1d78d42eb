/*
 * Shows a list of Notification items as thumbnail cards in a RecyclerView. setNotification
 * replaces the backing list and asks for a full rebind. onCreateViewHolder inflates
 * card_thumb_layout, and onBindViewHolder loads the image through Glide and fills in the title.
 * Taps and long presses on a card go to the two listeners the caller registers, along with the
 * card view, the bound position and that position's Notification.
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
import com.evdavik.recipe.data.model.Notification

class NotificationAdapter(context: Context) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, notification: Notification)
    }

    interface OnItemLongClickListener {
        fun onItemLongClicked(view: View, position: Int, notification: Notification)
    }

    /**
     * Must be set through setOnItemClickListener before the first tap, because reading an unset
     * lateinit property throws UninitializedPropertyAccessException.
     */
    private lateinit var mOnItemClickListener: OnItemClickListener

    /**
     * Needs setOnItemLongClickListener before the first long press, for the same lateinit reason.
     */
    private lateinit var mOnItemLongClickListener: OnItemLongClickListener

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var notificationList: List<Notification> = emptyList()

    /**
     * Built once and shared by every bind. The placeholder drawable shows while loading and also
     * when loading fails, and the image is center-cropped and then given rounded corners of radius
     * 20 pixels.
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

    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val layout: ConstraintLayout = itemView.findViewById(R.id.card_thumb_layout)

        val imageView: ImageView = itemView.findViewById(R.id.imgRecipe)
        val txtItemTitle: TextView = itemView.findViewById(R.id.edtRecipeName)

        val txtItemRating: TextView = itemView.findViewById(R.id.txtRecipeCount)
        val txtItemTime: TextView = itemView.findViewById(R.id.txtFollowing)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view: View = inflater.inflate(R.layout.card_thumb_layout, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification: Notification = notificationList[position]
        Glide.with(holder.imageView.context)
            .load(notification.imgUrl)
            .apply(requestOption)
            .into(holder.imageView)

        holder.txtItemTitle.text = notification.title
        // position is the index at bind time. Because setNotification rebinds every row, this
        // listener is recreated whenever the list is replaced.
        holder.layout.setOnClickListener {
            mOnItemClickListener.onItemClicked(
                it,
                position,
                notificationList[position]
            )
        }
        holder.layout.setOnLongClickListener {
            mOnItemLongClickListener.onItemLongClicked(
                it,
                position,
                notificationList[position]
            )
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    internal fun setNotification(notifications: List<Notification>) {
        notificationList = notifications
        // Full refresh with no per-item diffing, so every visible row is bound again.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return notificationList.size
    }
}
