/*
 * Edits a list of ingredient strings in a RecyclerView, writing each keystroke back into the list
 * and letting rows be removed or a blank row appended. onBindViewHolder swaps each row's
 * TextWatcher so edits land at the row's current position, and wires the remove button. Callers
 * read or replace the whole list through the ingredients property. addIngredients appends a blank
 * row only when the last one has text.
 */
package com.evdavik.recipe.util.adapter

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.R
import com.evdavik.recipe.util.extension.showMessage

class IngredientsAddAdapter(val context: Context) : RecyclerView.Adapter<IngredientsAddAdapter.IngredientsViewHolder>() {

    companion object {
        val TAG = IngredientsAddAdapter::class.simpleName
    }


    private var ingredient = ArrayList<String>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    inner class IngredientsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val edtIngredients: EditText = itemView.findViewById(R.id.edtIngredients)
        val imgRemove: ImageButton = itemView.findViewById(R.id.imgRemove)
        // The listener this holder's EditText currently carries, kept so the next bind can detach
        // it.
        var watcher: TextWatcher? = null
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IngredientsViewHolder {
        val view = inflater.inflate(R.layout.item_ingredients, parent, false)
        return IngredientsViewHolder(view)
    }

    override fun onBindViewHolder(holder: IngredientsViewHolder, position: Int) {
        // The watcher of the row's previous bind goes first, so it cannot write this row's text
        holder.edtIngredients.removeTextChangedListener(holder.watcher)
        // setText runs before the new watcher is attached, so loading the stored text does not
        // write it back into the list.
        holder.edtIngredients.setText(ingredient[position])
        // Focus and cursor go to the end of the text of the row just bound.
        holder.edtIngredients.requestFocus()
        holder.edtIngredients.setSelection(holder.edtIngredients.length())
        // One watcher per row: each bind replaces the one it removed above.
        holder.watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // adapterPosition is read at edit time instead of using the captured position,
                // which can be stale after rows are removed; it is unknown until the refresh ends.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                ingredient[holder.adapterPosition] = s.toString()
                Log.e(TAG, "${holder.adapterPosition} $ingredient")
            }

        }
        holder.edtIngredients.addTextChangedListener(holder.watcher)
        holder.imgRemove.setOnClickListener {
            // A second tap before the refresh ends finds no position and removes nothing
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            Log.e(TAG, "${holder.adapterPosition} $ingredient")
            // Removes by the row's current position. For example, with ["salt", "oil", "egg"], a
            // tap on the row showing "oil" at position 1 leaves ["salt", "egg"].
            ingredient.removeAt(holder.adapterPosition)
            notifyItemRemoved(holder.adapterPosition)
            Log.e(TAG, "${holder.adapterPosition} $ingredient")
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = ingredient.size

    /**
     * Exposes the backing list itself; assigning replaces it by reference and redraws all rows.
     */
    internal var ingredients: ArrayList<String>
        get() = ingredient
        set(ingredient) {
            this.ingredient = ingredient
            notifyDataSetChanged()
        }

    internal fun addIngredients() {
        // An empty list gets one blank row through the setter, which triggers a full refresh.
        if (ingredient.isEmpty()) ingredients = arrayListOf("")
        else {
            // With ["salt", ""] the last entry is empty, so no row is added and a warning is
            // shown. With ["salt"], a blank entry is appended at index 1.
            if (!TextUtils.isEmpty(ingredient.last())) {
                val beforeAddNew = ingredient
                ingredient.add("")
                val afterAddNew = ingredient
                notifyItemInserted(afterAddNew.size - 1)
                Log.e(TAG, "beforeAddNew: $beforeAddNew, afterAddNew: $afterAddNew, Current:$ingredient")
            } else
                context.showMessage("Warning", "Before add new row please fill above one")
        }
    }


}
