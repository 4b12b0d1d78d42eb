// Stand-in for the smart-recycler-adapter library (smartadapter.*), which no registry serves:
// a RecyclerView adapter that maps item classes to view holder classes, with the members the app
// calls (items, map, addViewEventListener, setLayoutManager, create, into, setItems, getItem).
package smartadapter

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.reflect.KClass
import smartadapter.listener.OnItemClickListener
import smartadapter.listener.OnItemLongClickListener
import smartadapter.listener.OnViewEventListener
import smartadapter.viewholder.SmartAdapterHolder
import smartadapter.viewholder.SmartViewHolder

/**
 * Each item is shown by the view holder class mapped to its class (an exact match first, then the
 * first mapped superclass), created through its (ViewGroup) constructor. Clicks and long clicks on
 * a row go to the OnItemClickListener / OnItemLongClickListener listeners whose view holder type
 * the row's holder is an instance of.
 */
class SmartRecyclerAdapter internal constructor(
    items: List<Any>,
    private val viewHolderMap: Map<KClass<*>, KClass<out SmartViewHolder<*>>>,
    private val nestedAdapters: Map<KClass<out SmartViewHolder<*>>, SmartRecyclerAdapter>,
    private val listeners: List<OnViewEventListener>
) : RecyclerView.Adapter<SmartViewHolder<Any>>() {

    companion object {
        @JvmStatic
        fun items(items: List<Any>) = SmartAdapterBuilder(items)
    }

    private var items: MutableList<Any> = items.toMutableList()
    private val viewHolderTypes = viewHolderMap.values.distinct()

    /** Replaces the whole list (a copy of the given one) and redraws every row. */
    fun setItems(items: MutableList<*>) {
        this.items = items.mapTo(ArrayList()) { it as Any }
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Any = items[position]

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val holderType = viewHolderMap[item::class]
            ?: viewHolderMap.entries.firstOrNull { it.key.java.isInstance(item) }?.value
            ?: throw IllegalStateException("No view holder mapped for ${item.javaClass.name}")
        return viewHolderTypes.indexOf(holderType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SmartViewHolder<Any> {
        val holderType = viewHolderTypes[viewType]
        @Suppress("UNCHECKED_CAST")
        val holder = holderType.java.getConstructor(ViewGroup::class.java)
            .newInstance(parent) as SmartViewHolder<Any>
        holder.viewEventListeners = listeners
        if (holder is SmartAdapterHolder) {
            nestedAdapters[holderType]?.let { holder.smartRecyclerAdapter = it }
        }

        val clickListeners = listeners.filterIsInstance<OnItemClickListener>()
            .filter { it.getViewHolderType().java.isInstance(holder) }
        if (clickListeners.isNotEmpty()) {
            holder.itemView.setOnClickListener { view ->
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    clickListeners.forEach { it.onViewEvent(view, view.id, position) }
                }
            }
        }
        val longClickListeners = listeners.filterIsInstance<OnItemLongClickListener>()
            .filter { it.getViewHolderType().java.isInstance(holder) }
        if (longClickListeners.isNotEmpty()) {
            holder.itemView.setOnLongClickListener { view ->
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    longClickListeners.forEach { it.onViewEvent(view, view.id, position) }
                }
                true
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: SmartViewHolder<Any>, position: Int) {
        holder.bind(items[position])
    }

    override fun onViewRecycled(holder: SmartViewHolder<Any>) {
        holder.unbind()
    }
}

/** Collects the mappings and listeners of a SmartRecyclerAdapter; create() or into() builds it. */
class SmartAdapterBuilder internal constructor(private val items: List<Any>) {
    private val viewHolderMap = LinkedHashMap<KClass<*>, KClass<out SmartViewHolder<*>>>()
    private val nestedAdapters = HashMap<KClass<out SmartViewHolder<*>>, SmartRecyclerAdapter>()
    private val listeners = ArrayList<OnViewEventListener>()
    private var layoutManager: RecyclerView.LayoutManager? = null

    /** Items of itemType (or a subclass) are shown by viewHolderType. */
    fun map(itemType: KClass<*>, viewHolderType: KClass<out SmartViewHolder<*>>) = apply {
        viewHolderMap[itemType] = viewHolderType
    }

    /** Holders of viewHolderType that are SmartAdapterHolders get this nested adapter. */
    fun map(viewHolderType: KClass<out SmartViewHolder<*>>, adapter: SmartRecyclerAdapter) = apply {
        nestedAdapters[viewHolderType] = adapter
    }

    fun addViewEventListener(listener: OnViewEventListener) = apply { listeners.add(listener) }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) = apply {
        this.layoutManager = layoutManager
    }

    fun create() = SmartRecyclerAdapter(items, LinkedHashMap(viewHolderMap), HashMap(nestedAdapters), ArrayList(listeners))

    /** Builds the adapter and sets it, with the given layout manager (or a vertical list), on recyclerView. */
    fun into(recyclerView: RecyclerView): SmartRecyclerAdapter = create().also {
        recyclerView.layoutManager = layoutManager ?: recyclerView.layoutManager
                ?: LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = it
    }
}
