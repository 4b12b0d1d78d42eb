// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves: a location in the in-memory tree, and the writes to it.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Random

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path, QueryParams()) {

    /** The last segment of the path; null for the root. */
    val key: String?
        get() = path.lastOrNull()

    /** The location at pathString ("a" or "a/b/c") below this one. */
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + splitPath(pathString))

    /** A new child location with a fresh key; keys made later sort after earlier ones. */
    fun push(): DatabaseReference = child(PushIds.next())

    /**
     * Replaces the data here with value, stored as the server keeps it: model objects (through
     * their getters) and maps become nodes, lists become nodes keyed "0", "1", ..., numbers become
     * Long or Double; null removes the data. Listeners above, at and below this location whose
     * data changed are called before this returns. The returned Task is already complete.
     */
    fun setValue(value: Any?): Task<Void> {
        // Keys are not checked here. Firebase throws for a key containing any of . # $ [ ].
        database.tree.write(path, ClassMapper.toTree(value))
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)
}

/** Keys of 8 characters of time in milliseconds and 12 random ones, in an alphabet in ASCII order. */
private object PushIds {
    private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private val random = Random()
    private var lastTime = 0L
    private val lastRandom = IntArray(12)

    @Synchronized
    fun next(): String {
        val now = maxOf(System.currentTimeMillis(), lastTime)
        if (now == lastTime) {
            // Same millisecond: count the random part up by one so keys stay unique and ordered.
            var i = lastRandom.size - 1
            while (i >= 0 && lastRandom[i] == CHARS.length - 1) lastRandom[i--] = 0
            if (i >= 0) lastRandom[i]++
        } else {
            for (i in lastRandom.indices) lastRandom[i] = random.nextInt(CHARS.length)
            lastTime = now
        }
        val key = StringBuilder()
        var time = now
        repeat(8) {
            key.insert(0, CHARS[(time % CHARS.length).toInt()])
            time /= CHARS.length
        }
        lastRandom.forEach { key.append(CHARS[it]) }
        return key.toString()
    }
}
