package com.evdavik.recipe.util.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.NestedRecyclerViewModel
import kotlin.reflect.KClass
import smartadapter.SmartRecyclerAdapter
import smartadapter.listener.OnViewEventListener
import smartadapter.viewholder.SmartAdapterHolder
import smartadapter.viewholder.SmartViewHolder

/**
 * A home section row: the section title, a more button, and a horizontal list fed by the nested
 * adapter that SmartRecyclerAdapter maps to the holder's class.
 */
open class NestedRecyclerViewHolder(parentView: ViewGroup) : SmartViewHolder<NestedRecyclerViewModel>(
    LayoutInflater.from(parentView.context).inflate(R.layout.item_nested_recycler, parentView, false)
), SmartAdapterHolder {

    /**
     * Looked up once per holder; a layout without one of these ids makes construction throw, since
     * the properties are non-null.
     */
    private val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    private val btnMore: Button = itemView.findViewById(R.id.btnMore)
    private val recyclerView: RecyclerView = itemView.findViewById(R.id.nestedRecyclerView)

    /**
     * Assigning also attaches the adapter to the inner list; assigning null detaches it and the
     * inner list shows nothing.
     */
    override var smartRecyclerAdapter: SmartRecyclerAdapter? = null
        set(value) {
            field = value
            recyclerView.adapter = value
        }

    init {
        // Horizontal and not reversed, so the first item sits at the start edge.
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        // The more button reports this row's position to the more-button listeners that serve
        // this holder's type.
        btnMore.setOnClickListener { view ->
            val position = adapterPosition
            // NO_POSITION while the row is being removed or not yet laid out; a tap then reaches
            // no listener.
            if (position != RecyclerView.NO_POSITION) {
                // A listener whose viewHolderType is a base class also gets taps from rows of its
                // subclasses.
                viewEventListeners.filterIsInstance<OnMoreButtonClickListener>()
                    .filter { it.viewHolderType.java.isInstance(this) }
                    .forEach { it.onViewEvent(view, view.id, position) }
            }
        }
    }

    /**
     * Only the title is bound here; the inner list's content comes from the adapter set on
     * smartRecyclerAdapter.
     */
    override fun bind(item: NestedRecyclerViewModel) {
        txtTitle.text = item.title
    }

    /**
     * Called when the more button of a row is tapped, for rows whose holder is an instance of
     * viewHolderType (every section row by default).
     */
    interface OnMoreButtonClickListener : OnViewEventListener {
        val viewHolderType: KClass<out SmartViewHolder<*>> get() = NestedRecyclerViewHolder::class
    }
}
