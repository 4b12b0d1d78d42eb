// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves: an immutable view of the data at a location (or of a query's result) when it was read.
package com.google.firebase.database

class DataSnapshot internal constructor(
    /** The last segment of the location's path, null for the root. */
    val key: String?,
    private val data: Any?
) {
    /**
     * The data as plain values: Map<String, Any> for a node (a List when its keys are the indices
     * 0, 1, 2 ... of an array, as the server hands them back), else Long, Double, Boolean or String;
     * null when nothing is stored.
     */
    val value: Any?
        get() = ClassMapper.toPlain(data)

    /** The child nodes, in key order (or in the query's order for a query). */
    val children: Iterable<DataSnapshot>
        get() = (data as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    fun exists(): Boolean = data != null

    /**
     * Fills valueType from the stored value: a model class through its no-argument constructor,
     * then setters or fields named like the stored keys; numbers, strings, booleans, lists and
     * maps are converted to the declared types. Null when nothing is stored.
     */
    fun <T> getValue(valueType: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return ClassMapper.convert(ClassMapper.toPlain(data), valueType) as T?
    }
}
