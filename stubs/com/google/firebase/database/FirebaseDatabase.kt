// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves: one in-memory tree per process, shared by every reference, with the members the app
// calls. Nothing leaves the process and nothing is kept after it ends.
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    internal val tree = MemoryTree()

    /** The root of the tree; the app reads it both as `reference` and as `getReference()`. */
    @get:JvmName("rootReference")
    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(): DatabaseReference = reference

    /** The tree lives in memory only, so there is nothing to persist: accepted and ignored. */
    fun setPersistenceEnabled(isEnabled: Boolean) {}

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
