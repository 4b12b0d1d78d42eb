// Replacement for Firebase Realtime Database (com.google.firebase.database), which no registry
// serves: thrown when a stored value cannot be converted to the class asked for.
package com.google.firebase.database

class DatabaseException internal constructor(message: String) : RuntimeException(message)
