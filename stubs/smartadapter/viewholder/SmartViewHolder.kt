// Stand-in for the smart-recycler-adapter library (smartadapter.*), which no registry serves:
// the base of the view holders that SmartRecyclerAdapter creates.
package smartadapter.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import smartadapter.listener.OnViewEventListener

/**
 * SmartRecyclerAdapter creates subclasses through their (ViewGroup) constructor, calls bind with
 * the row's item and unbind when the row is recycled.
 */
abstract class SmartViewHolder<T : Any>(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Every listener added to the adapter that created this holder; a holder raises events from
     * views inside its row (a button, say) by calling the listeners of the type it serves.
     */
    var viewEventListeners: List<OnViewEventListener> = emptyList()
        internal set

    abstract fun bind(item: T)

    open fun unbind() {}
}
