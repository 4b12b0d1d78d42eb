// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves: the listener of a location's value.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
