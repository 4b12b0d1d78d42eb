/*
 * Shows a fixed sequence of layouts, one per page, using each layout resource id as its own view
 * type.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class IntroAdapter(val context: Context, private val layouts: IntArray) :
    RecyclerView.Adapter<IntroAdapter.IntroViewHolder>() {
    class IntroViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IntroViewHolder {
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)
        return IntroViewHolder(view)
    }

    /**
     * The layout id returned here is what onCreateViewHolder inflates, so pages with the same
     * layout share recycled holders.
     */
    override fun getItemViewType(position: Int): Int {
        return layouts[position]
    }

    /**
     * Nothing to bind; each page's content comes entirely from its layout.
     */
    override fun onBindViewHolder(holder: IntroViewHolder, position: Int) {

    }

    override fun getItemCount(): Int = layouts.size

}
