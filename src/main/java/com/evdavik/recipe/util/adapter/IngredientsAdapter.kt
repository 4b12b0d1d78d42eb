/*
 * Lists ingredient strings read-only in a RecyclerView. Each row's text comes from the list at its
 * position, and the row's remove button is hidden. The list is replaced wholesale through
 * setIngredients, which redraws every row.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.R

class IngredientsAdapter(context: Context) : RecyclerView.Adapter<IngredientsAdapter.IngredientsViewHolder>() {


    companion object {
        val TAG = IngredientsAdapter::class.simpleName
    }

    /**
     * Held by reference: setIngredients swaps in the caller's list rather than copying it. Later
     * changes the caller makes to that list show only after a refresh.
     */
    private var ingredient = ArrayList<String>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    inner class IngredientsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtIngredients: TextView = itemView.findViewById(R.id.txtIngredients)
        val imgRemove: ImageButton = itemView.findViewById(R.id.imgRemove)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IngredientsViewHolder {
        val view = inflater.inflate(R.layout.item_ingredients_non_editable, parent, false)
        return IngredientsViewHolder(view)
    }

    override fun onBindViewHolder(holder: IngredientsViewHolder, position: Int) {
        holder.txtIngredients.text = ingredient[position]
        // The row layout includes a remove button, which is hidden here because this list is not
        // editable.
        holder.imgRemove.visibility = View.GONE
    }

    override fun getItemCount(): Int = ingredient.size

    internal fun setIngredients(ingredient: ArrayList<String>) {
        this.ingredient = ingredient
        notifyDataSetChanged()
    }


}
