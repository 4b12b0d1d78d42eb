// Stand-in for the smart-recycler-adapter library (smartadapter.*), which no registry serves:
// the listener types SmartRecyclerAdapter dispatches to, with the members the app uses.
package smartadapter.listener

import android.view.View

/**
 * Receives an event raised from a row of a SmartRecyclerAdapter: the view it came from, that view's
 * id, and the row's adapter position.
 */
interface OnViewEventListener {
    fun onViewEvent(view: View, viewEventId: Int, position: Int)
}
