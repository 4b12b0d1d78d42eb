/*
 * Binds a list of users to item_user rows. Each row loads the avatar with Glide, shows the name
 * and reports clicks through an optional listener. setUsers replaces the whole list and redraws
 * every row.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.User

/**
 * Shows users as a round avatar with the name below it.
 */
class UserAdapter(context: Context) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, user: User)
    }

    /**
     * Stays null until set; clicks then do nothing.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var users: List<User> = emptyList()

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgUser: ImageView = itemView.findViewById(R.id.imgUser)
        val txtName: TextView = itemView.findViewById(R.id.txtName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view: View = inflater.inflate(R.layout.item_user, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user: User = users[position]
        // The avatar drawable shows while loading and on error; the loaded photo is cropped to a
        // circle.
        Glide.with(holder.imgUser.context)
            .load(user.imageUrl)
            .placeholder(R.drawable.avatar)
            .error(R.drawable.avatar)
            .apply(RequestOptions.circleCropTransform())
            .into(holder.imgUser)
        holder.txtName.text = user.name
        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time, so the listener gets the user now at that
            // row, not the one first bound there.
            mOnItemClickListener?.onItemClicked(it, holder.adapterPosition, users[holder.adapterPosition])
        }
    }

    fun setUsers(users: List<User>) {
        // Keeps the caller's list by reference, and notifyDataSetChanged rebinds every row.
        this.users = users
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = users.size
}
