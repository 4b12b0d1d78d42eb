// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves: a location with optional ordering, filtering and limit, and the value listeners on it.
package com.google.firebase.database

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val params: QueryParams
) {

    /** Orders the children by the value at childPath inside each child, then by key. */
    fun orderByChild(childPath: String): Query =
        Query(database, path, params.copy(orderBy = splitPath(childPath)))

    /** Keeps the children whose ordering value (the orderByChild value, else the key) equals value. */
    fun equalTo(value: Boolean): Query =
        Query(database, path, params.copy(filtered = true, equalTo = value))

    /** Keeps the first limit children in the query's order. */
    fun limitToFirst(limit: Int): Query = Query(database, path, params.copy(limitToFirst = limit))

    /** Every location is always in memory and current, so there is nothing more to keep. */
    fun keepSynced(keepSynced: Boolean) {}

    /**
     * Calls listener.onDataChange now with the current data, and again after every write that
     * changes what this query sees. Calls are made on the calling thread.
     */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.tree.listen(this, listener, once = false)
        return listener
    }

    /** Calls listener.onDataChange once, now, with the current data. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.tree.listen(this, listener, once = true)
    }

    /** The part of node (the data at path) this query sees, in its order; null for nothing. */
    internal fun select(node: Any?): Any? {
        if (params == QueryParams()) return node
        @Suppress("UNCHECKED_CAST")
        var children = (node as? Map<String, Any>)?.entries?.toList() ?: return null
        val orderBy = params.orderBy
        val orderValue = { child: Map.Entry<String, Any> ->
            if (orderBy != null) readPath(child.value, orderBy) else child.key
        }
        if (orderBy != null) {
            // The children come in key order and the sort is stable, so ties stay in key order.
            children = children.sortedWith { a, b -> ValueOrder.compare(orderValue(a), orderValue(b)) }
        }
        if (params.filtered) {
            children = children.filter { ValueOrder.compare(orderValue(it), params.equalTo) == 0 }
        }
        // A limit of 0 keeps nothing here. Firebase rejects any limit below 1 when the query is
        // built.
        params.limitToFirst?.let { children = children.take(it) }
        return children.associateTo(LinkedHashMap()) { it.key to it.value }.ifEmpty { null }
    }
}

internal data class QueryParams(
    val orderBy: List<String>? = null,
    val filtered: Boolean = false,
    val equalTo: Any? = null,
    val limitToFirst: Int? = null
)
