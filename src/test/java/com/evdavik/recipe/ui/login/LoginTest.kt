/*
 * Robolectric tests of LoginActivity's sign-in, sign-up and forgot-password screens, which share
 * one nav host. Each test launches a new LoginActivity, types into fields, clicks, idles, and then
 * checks field errors, dialog messages, the current nav destination, FirebaseAuth's current user
 * and the users/<uid> record read back by readUser. account() makes accounts directly through
 * FirebaseAuth and signs out again, so the form is used with no user signed in. Google sign-in is
 * driven by answering the started activity with a result intent built by googleResult.
 */
package com.evdavik.recipe.ui.login

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.User
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val auth = FirebaseAuth.getInstance()
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        Fixtures.reset()
        login = Fixtures.launch(LoginActivity::class.java).get()
    }

    /**
     * Sets text without idling; error checks straight after rely on the field reacting to the
     * change itself.
     */
    private fun type(id: Int, text: String) = login.findViewById<EditText>(id).setText(text)

    private fun click(id: Int) {
        login.findViewById<View>(id).performClick()
        Fixtures.idle()
    }

    /** Taps the link span of a text view, as a finger on "Sign up" / "Reset" would. */
    private fun tapLink(id: Int) {
        val view = login.findViewById<TextView>(id)
        (view.text as Spanned).getSpans(0, view.text.length, ClickableSpan::class.java).single().onClick(view)
        Fixtures.idle()
    }

    /**
     * orEmpty makes "no error" compare equal to "".
     */
    private fun error(id: Int) = login.findViewById<TextInputLayout>(id).error?.toString().orEmpty()

    private fun screen() = Navigation.findNavController(login, R.id.nav_host_fragment).currentDestination?.id

    /** The messages of the dialogs shown so far (AlertDialogs of showMessage). */
    private fun messages() = ShadowDialog.getShownDialogs()
        .mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }

    /** Whether a progress dialog is still up over the form. */
    private fun spinning() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    /**
     * The listener's result is captured after the idle; onCancelled leaves user null, as does a
     * missing record.
     */
    private fun readUser(uid: String): User? {
        var user: User? = null
        FirebaseDatabase.getInstance().reference.child("users").child(uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    user = snapshot.getValue(User::class.java)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        Fixtures.idle()
        return user
    }

    /**
     * Creating the account signs it in, so signOut leaves the form to sign in by itself.
     */
    private fun account(email: String, password: String, verified: Boolean) {
        auth.createUserWithEmailAndPassword(email, password)
        if (verified) auth.verifyEmail(email)
        auth.signOut()
    }

    private fun startedMain() =
        Fixtures.nextStarted()?.component?.className == MainActivity::class.java.name

    @Test
    fun signUpMakesUnverifiedAccountAndAsksToVerify() {
        tapLink(R.id.txtHyperlink)
        assertEquals(R.id.nav_sign_up, screen())
        val email = Fixtures.freshEmail()
        type(R.id.edtNameText, "Ann Cook")
        type(R.id.edtEmailText, email)
        type(R.id.edtPassword1Text, "secret123")

        // The sign-up screen's button shares the id btnSignIn with the sign-in screen's.
        click(R.id.btnSignIn)

        val user = auth.currentUser!!
        assertEquals(email, user.email)
        assertFalse(user.isEmailVerified)
        val record = readUser(user.uid)!!
        // The record is written with uid, name and email, and an empty imageUrl for an email
        // account.
        assertEquals(listOf(user.uid, "Ann Cook", email, ""),
            listOf(record.uid, record.name, record.email, record.imageUrl))
        assertTrue(messages().contains("Verification email sent to $email"))
        // After sign-up the form returns to the sign-in screen.
        assertEquals(R.id.nav_sign_in, screen())
    }

    @Test
    fun signUpRefusesEmptyNameBadEmailAndShortPassword() {
        tapLink(R.id.txtHyperlink)
        // No name is typed, so each of the three fields should get its error.
        type(R.id.edtEmailText, "ann.example.com")
        type(R.id.edtPassword1Text, "12345")

        click(R.id.btnSignIn)

        assertEquals(login.getString(R.string.name_field_error), error(R.id.edtName))
        assertEquals(login.getString(R.string.email_field_error), error(R.id.edtEmail))
        assertEquals(login.getString(R.string.password_field_error), error(R.id.edtPassword1))
        assertNull(auth.currentUser)
        assertTrue(messages().contains("Please provide all require details"))
        assertFalse(spinning())

        // Six characters is long enough, and a well-formed address clears its error as typed.
        val email = Fixtures.freshEmail()
        // Six characters clears the password error that five characters raised.
        type(R.id.edtPassword1Text, "123456")
        type(R.id.edtEmailText, email)
        assertEquals("", error(R.id.edtPassword1))
        assertEquals("", error(R.id.edtEmail))

        // An address that already has an account is refused by the sign-up itself.
        account(email, "secret123", verified = false)
        type(R.id.edtNameText, "Ann Cook")
        click(R.id.btnSignIn)
        assertTrue(messages().contains("The email address is already in use by another account."))
        assertFalse(spinning())
    }

    @Test
    fun signUpKeepsTheFormWhenTheUserLeavesBeforeTheAccountIsMade() {
        tapLink(R.id.txtHyperlink)
        type(R.id.edtNameText, "Ann Cook")
        type(R.id.edtEmailText, Fixtures.freshEmail())
        type(R.id.edtPassword1Text, "secret123")

        // The click is not idled before back is pressed, so account creation completes after the
        // screen is left.
        login.findViewById<View>(R.id.btnSignIn).performClick()
        login.onBackPressed()
        // Applies the back navigation before the idle lets the sign-up finish; the record is still
        // expected.
        login.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.executePendingTransactions()
        Fixtures.idle()

        assertEquals("Ann Cook", readUser(auth.currentUser!!.uid)?.name)
        assertEquals(R.id.nav_sign_in, screen())
    }

    @Test
    fun signInByEmailOpensHomeWhenVerified() {
        val email = Fixtures.freshEmail()
        account(email, "secret123", verified = true)
        type(R.id.edtEmailText, email)
        type(R.id.edtPasswordText, "secret123")

        click(R.id.btnSignIn)

        // A verified account starts MainActivity and finishes the login screen.
        assertTrue(startedMain())
        assertTrue(login.isFinishing)
    }

    @Test
    fun signInRefusesBadFormWrongPasswordAndUnverifiedAccount() {
        type(R.id.edtEmailText, "ann.example.com")
        type(R.id.edtPasswordText, "12345")
        click(R.id.btnSignIn)
        assertEquals(login.getString(R.string.email_field_error), error(R.id.edtEmail))
        assertEquals(login.getString(R.string.password_field_error), error(R.id.edtPassword))
        assertTrue(messages().contains("Please provide all required details"))
        assertFalse(spinning())

        val email = Fixtures.freshEmail()
        account(email, "secret123", verified = false)
        type(R.id.edtEmailText, email)
        type(R.id.edtPasswordText, "wrong-pass")
        click(R.id.btnSignIn)
        // A wrong password leaves no current user.
        assertTrue(messages().contains("The password is invalid or the user does not have a password."))
        assertNull(auth.currentUser)
        assertFalse(spinning())

        type(R.id.edtPasswordText, "secret123")
        click(R.id.btnSignIn)
        // An unverified account is signed in to FirebaseAuth, yet MainActivity isn't started and
        // the form stays on sign-in.
        assertEquals(email, auth.currentUser?.email)
        assertFalse(startedMain())
        assertFalse(login.isFinishing)
        assertEquals(R.id.nav_sign_in, screen())
    }

    /** The result intent as play-services-auth hands it back: the account under "googleSignInAccount". */
    private fun googleResult(email: String, name: String, picture: String, withToken: Boolean = true): Intent {
        // The claims become the middle of a three-part dot-separated token, encoded as URL-safe
        // Base64 without padding or line breaks.
        val claims = JSONObject().put("email", email).put("name", name).put("picture", picture)
        val idToken = "e30." + Base64.encodeToString(claims.toString().toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".sig"
        val account = GoogleSignInAccount.zaa(JSONObject()
            .put("id", "g-42").put("tokenId", if (withToken) idToken else null).put("email", email)
            .put("displayName", name).put("photoUrl", picture)
            .put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString())
            .put("grantedScopes", JSONArray().put("email").put("profile"))
            .put("obfuscatedIdentifier", "g-42").toString())
        return Intent().putExtra("googleSignInAccount", account)
    }

    @Test
    fun signInWithGoogleStoresProfileAndOpensHome() {
        click(R.id.btnGoogle)
        // The Google button starts an activity for result, which the test answers itself.
        val request = shadowOf(login).nextStartedActivityForResult
        assertNotNull(request)
        val email = Fixtures.freshEmail()

        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK,
            googleResult(email, "Gus Green", "https://example.com/gus.png"))
        Fixtures.idle()

        val user = auth.currentUser!!
        val record = readUser(user.uid)!!
        // The Google name, email and picture are stored in the user record, the picture as
        // imageUrl.
        assertEquals(listOf("Gus Green", email, "https://example.com/gus.png"),
            listOf(record.name, record.email, record.imageUrl))
        assertTrue(startedMain())
        assertTrue(login.isFinishing)
    }

    /** Each screen's Google button: a cancelled pick and a token the sign-in rejects both end the spinner. */
    @Test
    fun googleCancelledOrRejectedStopsTheSpinnerOnEachScreen() {
        // Every screen has its own button with the id btnGoogle.
        for (screen in listOf(R.id.nav_sign_in, R.id.nav_sign_up, R.id.nav_forget)) {
            Navigation.findNavController(login, R.id.nav_host_fragment).navigate(screen)
            Fixtures.idle()
            click(R.id.btnGoogle)
            // A cancelled pick returns RESULT_CANCELED with an empty intent.
            shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent,
                Activity.RESULT_CANCELED, Intent())
            Fixtures.idle()
            assertFalse(spinning())

            click(R.id.btnGoogle)
            shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                googleResult(Fixtures.freshEmail(), "Gus Green", "", withToken = false))
            Fixtures.idle()
            assertTrue(messages().contains("The supplied auth credential is malformed or has expired."))
            assertFalse(spinning())
            // Neither case leaves a user signed in.
            assertNull(auth.currentUser)
        }
    }

    @Test
    fun forgetSendsResetMailForKnownEmail() {
        val email = Fixtures.freshEmail()
        account(email, "secret123", verified = true)
        tapLink(R.id.txtForget)
        assertEquals(R.id.nav_forget, screen())

        type(R.id.edtEmailText, email)
        // The forgot screen's send button also has the id btnSignIn.
        click(R.id.btnSignIn)

        // Only the start is checked; the rest of the message isn't fixed by the test.
        assertTrue(messages().any { it.startsWith("We have sent an e-mail") })
    }

    @Test
    fun forgetRefusesUnknownOrBadEmail() {
        tapLink(R.id.txtForget)

        type(R.id.edtEmailText, "ann.example.com")
        click(R.id.btnSignIn)
        assertEquals(login.getString(R.string.email_field_error), error(R.id.edtEmail))
        // A malformed address gets the same error and message as on the sign-in screen.
        assertTrue(messages().contains("Please provide all required details"))

        type(R.id.edtEmailText, Fixtures.freshEmail())
        click(R.id.btnSignIn)
        assertTrue(messages().contains(
            "There is no user record corresponding to this identifier. The user may have been deleted."))
        // An address with no account gets the auth error and no reset message.
        assertFalse(messages().any { it.startsWith("We have sent an e-mail") })
        assertFalse(spinning())
    }
}
