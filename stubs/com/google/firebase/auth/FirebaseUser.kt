// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves: a
// signed-in account of the in-memory FirebaseAuth.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(private val account: Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val displayName: String? get() = account.displayName
    val photoUrl: Uri? get() = account.photoUrl

    /** Read from the account each time, so a verifyEmail call shows at once. */
    val isEmailVerified: Boolean get() = account.verified

    /** There is no mailbox: nothing is sent (see FirebaseAuth.verifyEmail). */
    fun sendEmailVerification(): Task<Void> = Tasks.forResult(null)
}
