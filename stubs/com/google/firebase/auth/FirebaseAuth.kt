// Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that no
// registry serves: accounts are held in memory for the life of the process, with the members the
// app calls. Results are real play-services-tasks Tasks, already complete.
//
// No mailbox exists here: sendEmailVerification() and sendPasswordResetEmail() send nothing. An
// account made with createUserWithEmailAndPassword starts unverified, and only a deliberate call
//     FirebaseAuth.getInstance().verifyEmail(email)
// marks it verified, standing for the person opening the link of the verification mail. Nothing in
// the app calls it; tests do. An account signed in with a Google credential is verified from the
// start, since Google vouches for its address.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

class FirebaseAuth private constructor() {

    /** By e-mail in lower case, or by ID token for a Google account whose token names no e-mail. */
    private val accounts = HashMap<String, Account>()

    /** The signed-in user, null when signed out. */
    var currentUser: FirebaseUser? = null
        private set

    /** Makes an unverified account and signs it in. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val failure = when {
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "The email address is badly formatted."
            password.length < 6 -> "The given password is invalid. [ Password should be at least 6 characters ]"
            accounts.containsKey(email.lowercase()) -> "The email address is already in use by another account."
            else -> null
        }
        if (failure != null) return Tasks.forException(Exception(failure))
        val account = Account(newUid(), email, password, verified = false)
        accounts[email.lowercase()] = account
        return signIn(account)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
            ?: return Tasks.forException(Exception(
                "There is no user record corresponding to this identifier. The user may have been deleted."
            ))
        if (account.password != password) {
            return Tasks.forException(Exception(
                "The password is invalid or the user does not have a password."
            ))
        }
        return signIn(account)
    }

    /**
     * Signs in the account of a Google ID token, made on first use. The token's claims (e-mail,
     * name, picture) are read when it is a JWT; an existing account with that e-mail is the one
     * signed in, and counts as verified from then on.
     */
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val idToken = credential.idToken
            ?: return Tasks.forException(Exception("The supplied auth credential is malformed or has expired."))
        val claims = runCatching {
            JSONObject(String(Base64.decode(idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        }.getOrNull()
        val email = claims?.optString("email")?.takeIf { it.isNotEmpty() }
        val key = email?.lowercase() ?: idToken
        val account = accounts.getOrPut(key) {
            Account(
                newUid(), email, password = null, verified = true,
                displayName = claims?.optString("name")?.takeIf { it.isNotEmpty() },
                photoUrl = claims?.optString("picture")?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
            )
        }
        account.verified = true
        return signIn(account)
    }

    /** Sends nothing (there is no mailbox); fails for an e-mail with no account. */
    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accounts.containsKey(email.lowercase())) Tasks.forResult(null)
        else Tasks.forException(Exception(
            "There is no user record corresponding to this identifier. The user may have been deleted."
        ))

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    /** Marks the account of email verified, as its verification link would (see the top of the file). */
    @Synchronized
    fun verifyEmail(email: String) {
        val account = requireNotNull(accounts[email.lowercase()]) { "No account for $email" }
        account.verified = true
    }

    private fun signIn(account: Account): Task<AuthResult> {
        val user = FirebaseUser(account)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

internal class Account(
    val uid: String,
    val email: String?,
    val password: String?,
    @Volatile var verified: Boolean,
    val displayName: String? = null,
    val photoUrl: Uri? = null
)
