// Stand-in for the smart-recycler-adapter library (smartadapter.*), which no registry serves.
package smartadapter.listener

import kotlin.reflect.KClass
import smartadapter.viewholder.SmartViewHolder

/**
 * Called when a row is clicked, for rows whose view holder is an instance of getViewHolderType()
 * (every row by default).
 */
interface OnItemClickListener : OnViewEventListener {
    fun getViewHolderType(): KClass<out SmartViewHolder<*>> = SmartViewHolder::class
}
