// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves: the in-memory tree itself and its value listeners.
package com.google.firebase.database

import java.util.TreeMap

/**
 * The data: nodes are Map<String, Any> in key order, leaves are Long, Double, Boolean or String,
 * and an empty node does not exist. A write replaces the nodes along its path with new ones and
 * never changes a node in place, so snapshots already handed out stay as they were.
 */
internal class MemoryTree {

    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    private class Registration(val query: Query, val listener: ValueEventListener) {
        var delivered = false
        var last: Any? = null
    }

    fun write(path: List<String>, value: Any?) {
        synchronized(this) { root = replace(root, path, 0, value) }
        val related = synchronized(this) {
            registrations.filter { isPrefix(it.query.path, path) || isPrefix(path, it.query.path) }
        }
        // Listeners run on the writing thread before the write returns. Firebase calls them later,
        // on the main thread.
        related.forEach { deliver(it) }
    }

    fun listen(query: Query, listener: ValueEventListener, once: Boolean) {
        val registration = Registration(query, listener)
        if (!once) synchronized(this) { registrations.add(registration) }
        deliver(registration)
    }

    /**
     * Calls the listener if what its query sees differs from what it was last given. A listener
     * that writes in its callback triggers the others with the newest data first; they are then
     * skipped here because they already have it.
     */
    private fun deliver(registration: Registration) {
        val data = synchronized(this) {
            registration.query.select(readPath(root, registration.query.path))
        }
        if (registration.delivered && data == registration.last) return
        registration.delivered = true
        registration.last = data
        registration.listener.onDataChange(DataSnapshot(registration.query.path.lastOrNull(), data))
    }

    private fun replace(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
        if (index == path.size) return value
        val children = TreeMap<String, Any>(KeyOrder)
        @Suppress("UNCHECKED_CAST")
        (node as? Map<String, Any>)?.let { children.putAll(it) }
        val child = replace(children[path[index]], path, index + 1, value)
        if (child == null) children.remove(path[index]) else children[path[index]] = child
        return children.ifEmpty { null }
    }

    private fun isPrefix(prefix: List<String>, path: List<String>) =
        prefix.size <= path.size && path.subList(0, prefix.size) == prefix
}

internal fun splitPath(pathString: String): List<String> = pathString.split('/').filter { it.isNotEmpty() }

internal fun readPath(node: Any?, path: List<String>): Any? =
    path.fold(node) { current, key -> (current as? Map<*, *>)?.get(key) ?: return null }

/** Key order of the server: keys that are 32-bit integers first, by number, then the rest as text. */
internal object KeyOrder : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val x = asIndex(a)
        val y = asIndex(b)
        return when {
            x != null && y != null -> x.compareTo(y).takeIf { it != 0 } ?: a.length.compareTo(b.length)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

    fun asIndex(key: String): Int? =
        if (key.matches(Regex("-?(0|[1-9][0-9]{0,9})"))) key.toLongOrNull()
            ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() else null
}

/** Value order of the server's queries: null, false, true, numbers, strings, then nodes. */
internal object ValueOrder : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val rank = rank(a).compareTo(rank(b))
        return when {
            rank != 0 -> rank
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            else -> 0
        }
    }

    private fun rank(value: Any?) = when (value) {
        null -> 0
        false -> 1
        true -> 2
        is Number -> 3
        is String -> 4
        else -> 5
    }
}
