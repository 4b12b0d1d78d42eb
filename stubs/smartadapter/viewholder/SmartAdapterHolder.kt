// Stand-in for the smart-recycler-adapter library (smartadapter.*), which no registry serves.
package smartadapter.viewholder

import smartadapter.SmartRecyclerAdapter

/**
 * A view holder hosting a nested list: SmartRecyclerAdapter hands it the adapter mapped to its
 * class with map(ViewHolderClass::class, nestedAdapter) when it creates the holder.
 */
interface SmartAdapterHolder {
    var smartRecyclerAdapter: SmartRecyclerAdapter?
}
