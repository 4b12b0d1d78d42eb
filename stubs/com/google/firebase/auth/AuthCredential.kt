// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves: a
// credential of another identity provider, here the ID token of a Google account.
package com.google.firebase.auth

open class AuthCredential internal constructor(internal val idToken: String?)
