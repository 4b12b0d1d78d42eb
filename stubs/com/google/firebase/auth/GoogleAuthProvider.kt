// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves.
package com.google.firebase.auth

object GoogleAuthProvider {
    /** A credential for FirebaseAuth.signInWithCredential from a Google ID token. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
