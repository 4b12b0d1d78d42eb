// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves: the
// result of a successful sign-in.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
