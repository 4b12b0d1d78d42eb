// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves. The in-memory tree has no access rules and no network, so it never cancels a listener
// and never creates a DatabaseError; the class is here for ValueEventListener.onCancelled.
package com.google.firebase.database

class DatabaseError private constructor(val message: String)
