// Replacement for Firebase Storage (com.google.firebase.storage), which no registry serves: the
// "bucket" is the folder firebase-storage/ in the app's files dir, with the members the app calls.
// The app hands no Context to FirebaseStorage, so the application is found the way the framework
// itself knows it, through the hidden android.app.ActivityThread.currentApplication() (which
// Robolectric also provides), called by reflection.
package com.google.firebase.storage

import android.content.Context
import java.io.File

class FirebaseStorage private constructor() {

    internal val context: Context by lazy {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }

    internal val root: File by lazy { File(context.filesDir, "firebase-storage") }

    /** The root of the bucket. */
    val reference: StorageReference
        get() = StorageReference(this, emptyList())

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
