/*
 * Binds a list of tag strings to rows of the layout the caller chooses and reports clicks through
 * an optional listener. setTagList replaces the whole list and redraws every row.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.R

/**
 * Shows tags in the row layout it is given; that layout holds a txtTag text view.
 */
class TagAdapter(context: Context, private val layoutId: Int) :
    RecyclerView.Adapter<TagAdapter.TagViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, tag: String)
    }

    /**
     * Stays null until set; clicks then do nothing.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var tagList: List<String> = emptyList()

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtTag: TextView = itemView.findViewById(R.id.txtTag)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val view: View = inflater.inflate(layoutId, parent, false)
        return TagViewHolder(view)
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val tag = tagList[position]
        // For example, "vegan" shows as "Vegan".
        holder.txtTag.text = tag.capitalize()
        // The tag itself, not its capitalized label, is handed on.
        holder.itemView.setOnClickListener {
            // adapterPosition is read when the click happens, not when the row was bound, so a row
            // that has moved reports its current index.
            mOnItemClickListener?.onItemClicked(it, holder.adapterPosition, tagList[holder.adapterPosition])
        }
    }

    fun setTagList(tagList: List<String>) {
        // Keeps the caller's list by reference. notifyDataSetChanged rebinds every row, whatever
        // changed.
        this.tagList = tagList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = tagList.size
}
