// Stand-in for Firebase Analytics (com.google.firebase.analytics), a recorder that no registry
// serves: getInstance works and nothing is recorded.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
