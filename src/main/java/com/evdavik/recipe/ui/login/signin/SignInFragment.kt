/*
 * Drives a sign-in screen that checks the email and password fields, signs the user in through
 * Firebase Authentication either with those fields or with a Google account, and opens
 * MainActivity once the account's email is verified. onViewCreated creates the auth client, the
 * Google client, the users database reference and a shared ProgressDialog before setupSignInUI
 * installs the listeners, because those listeners read these fields. The sign-in and Google
 * buttons show the dialog, and the success and failure handlers dismiss it, directly or through
 * signInComplete. The Google flow leaves through startActivityForResult, returns in
 * onActivityResult, and then firebaseAuthWithGoogle creates a users record if none exists.
 */
package com.evdavik.recipe.ui.login.signin

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.User
import com.evdavik.recipe.util.extension.afterTextChanged
import com.evdavik.recipe.util.extension.isEmailValid
import com.evdavik.recipe.util.extension.isPasswordValid
import com.evdavik.recipe.util.extension.showMessage
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import android.widget.ImageButton

/**
 * State that needs the view or context is held in lateinit fields, so reading any of them before
 * onViewCreated throws; the UI lookups go through requireView(), so listeners expect the view to
 * still exist.
 */
class SignInFragment : Fragment() {

    private lateinit var signInViewModel: SignInViewModel

    private lateinit var mAuth: FirebaseAuth
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * One dialog is shared by the email and Google flows; every show and dismiss first checks
     * isShowing, so a repeated call does nothing.
     */
    private lateinit var progressDialog: ProgressDialog

    /**
     * Points at the users node; firebaseAuthWithGoogle reads and writes one child per Firebase uid
     * under it.
     */
    private lateinit var userDatabase: DatabaseReference

    companion object {

        /**
         * Passed to startActivityForResult with the Google intent and compared in onActivityResult
         * to pick out that result.
         */
        private const val REQ_SIGN_IN: Int = 987
        private val TAG: String = SignInFragment::class.java.simpleName

        fun newInstance() = SignInFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.sign_in_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        signInViewModel = ViewModelProviders.of(this).get(SignInViewModel::class.java)

        // Configure Google Sign In
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        // These are created here rather than at construction because requireActivity and getString
        // need the fragment to be attached.
        mAuth = FirebaseAuth.getInstance()
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), signInOptions)
        userDatabase = FirebaseDatabase.getInstance().reference.child("users")

        // Built from requireContext; only the sign-in and Google buttons show it.
        progressDialog = ProgressDialog(requireContext())
        progressDialog.setTitle("Sign in")
        progressDialog.setMessage("Validate sign process...")

        // Runs last because the listeners it installs use mAuth, mGoogleSignInClient, userDatabase
        // and progressDialog.
        setupSignInUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /** @important Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...); */
        if (requestCode == REQ_SIGN_IN) {
            // getResult rethrows a failed Google sign-in as an ApiException, which the catch below
            // turns into a message.
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (ex: ApiException) {
                // On failure the dialog opened by the Google button is closed and no Firebase call
                // is made.
                if (progressDialog.isShowing) progressDialog.dismiss()
                context?.showMessage(
                    "warning",
                    ex.message.toString()
                )
            }
        }
    }

    /**@important Setup Sign in UI and sign in process */
    @SuppressLint("SetTextI18n")
    private fun setupSignInUI() {

        /** Email and Password field watcher */

        requireView().findViewById<TextInputEditText>(R.id.edtEmailText)
            .afterTextChanged {
                // Each edit re-checks the whole email text with isEmailValid, setting an empty
                // error on success or the email error string otherwise.
                requireView().findViewById<TextInputLayout>(R.id.edtEmail).apply {
                    error =
                        if (it.isEmailValid()) "" else getString(R.string.email_field_error)
                }
            }

        requireView().findViewById<TextInputEditText>(R.id.edtPasswordText)
            .afterTextChanged {
                // Each password keystroke also re-checks the email field, so both layouts are
                // refreshed together.
                requireView().findViewById<TextInputLayout>(R.id.edtEmail).apply {
                    error =
                        if (requireView().findViewById<TextInputEditText>(R.id.edtEmailText).text.toString()
                                .isEmailValid()
                        ) "" else getString(R.string.email_field_error)
                }

                requireView().findViewById<TextInputLayout>(R.id.edtPassword).apply {
                    error =
                        if (it.isPasswordValid()) "" else getString(R.string.password_field_error)
                }
            }

        /** @important Enter key press */
        requireView().findViewById<TextInputEditText>(R.id.edtPasswordText).apply {
            // Done on the keyboard runs the same sign-in as the button, but the progress dialog is
            // not shown first.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) signInWithEmailAndPassword()
                // Returning false leaves the action unconsumed, so the TextView still applies its
                // default handling for it.
                false
            }
        }

        /** Sign in button states check */
        requireView().findViewById<MaterialButton>(R.id.btnSignIn).setOnClickListener {
            // The dialog is shown before sign-in; signInComplete or a failed validation or
            // sign-in dismisses it.
            if (!progressDialog.isShowing) progressDialog.show()
            signInWithEmailAndPassword()
        }

        /** @important Google Button */
        requireView().findViewById<ImageButton>(R.id.btnGoogle).setOnClickListener {
            // Shown here and dismissed once the Google flow reaches signInComplete or fails.
            if (!progressDialog.isShowing) progressDialog.show()
            // The fragment's own startActivityForResult routes the result back to this fragment's
            // onActivityResult.
            startActivityForResult(mGoogleSignInClient.signInIntent, REQ_SIGN_IN)
        }

        /** @important Facebook button */
        requireView().findViewById<ImageButton>(R.id.btnFacebook).setOnClickListener {
            // Only shows an information message and starts no sign-in; the Twitter button below
            // does the same.
            context?.showMessage(
                "Information",
                getString(R.string.under_development)
            )
        }

        /** @important Twitter button */
        requireView().findViewById<ImageButton>(R.id.btnTwitter).setOnClickListener {
            context?.showMessage(
                "Information",
                getString(R.string.under_development)
            )
        }

        /** Forget statement hyperlink click */
        val ssForget = SpannableString("Forget password? Reset")
        // The span runs from index 17 to 22: "Forget password? " is 17 characters, so only the
        // five letters of Reset are clickable.
        ssForget.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findNavController().navigate(R.id.nav_forget)
            }
        }, 17, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.txtForget).apply {
            text = ssForget
        }
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; without it the text
        // only displays.
        requireView().findViewById<TextView>(R.id.txtForget).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        /** Sign up link hyperlink click */
        val ssLink = SpannableString("Don't have an account? Sign up")
        // Indices 23 to 30 select "Sign up": the prefix with its trailing space is 23 characters
        // and the whole string is 30.
        ssLink.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findNavController().navigate(R.id.nav_sign_up)
            }
        }, 23, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.txtHyperlink).apply {
            text = ssLink
        }
        requireView().findViewById<TextView>(R.id.txtHyperlink).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * isFormValidate also marks the failing fields, and only a valid form reaches Firebase.
     */
    private fun signInWithEmailAndPassword() {
        if (isFormValidate()) {
            mAuth.signInWithEmailAndPassword(
                requireView().findViewById<TextInputEditText>(R.id.edtEmailText).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.edtPasswordText).text.toString()
            ).addOnSuccessListener {
                // The current user's verification flag decides the outcome; an unverified user
                // stays on this screen with the dialog closed and no message.
                signInComplete(mAuth.currentUser!!.isEmailVerified)
            }.addOnFailureListener {
                // The Firebase exception text, for example for a wrong password, is shown after
                // the dialog is closed.
                if (progressDialog.isShowing) progressDialog.dismiss()
                context?.showMessage(
                    "Warning",
                    it.message.toString()
                )
            }
        } else {
            // Closes the dialog when the button opened it; after Done there is nothing to close.
            if (progressDialog.isShowing) progressDialog.dismiss()
            context?.showMessage(
                "Warning",
                "Please provide all required details"
            )
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Only the Google ID token is passed; the access token argument is null.
        val credential: AuthCredential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth.signInWithCredential(credential)
            .addOnSuccessListener {
                val firebaseUser: FirebaseUser = it.user!!
                if (!firebaseUser.isEmailVerified) {
                    // The verification email is requested without waiting for it, so the flow goes
                    // on with the current, still unverified flag.
                    sendVerifyEmail(firebaseUser)
                }

                // An absent display name, email or photo URL is stored as an empty text.
                val user = User(firebaseUser.uid, firebaseUser.displayName.orEmpty(), firebaseUser.email.orEmpty(), firebaseUser.photoUrl?.toString().orEmpty())
                // A single read of users/<uid> checks whether a record exists, so this path does
                // not overwrite an existing record on a later sign-in.
                userDatabase.child(user.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        // A cancelled read ends the flow here with the dialog closed and
                        // signInComplete never called.
                        context?.showMessage("Warning", databaseError.message)
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            // On first sign-in the User object is written, and signInComplete runs
                            // only after the write succeeds.
                            userDatabase.child(user.uid).setValue(user).addOnSuccessListener {
                                signInComplete(firebaseUser.isEmailVerified)
                            }.addOnFailureListener {
                                if (progressDialog.isShowing) progressDialog.dismiss()
                                context?.showMessage("Warning", it.message.toString())
                            }
                        } else {
                            // An existing record is left unchanged.
                            signInComplete(firebaseUser.isEmailVerified)
                        }
                    }
                })
            }.addOnFailureListener {
                if (progressDialog.isShowing) progressDialog.dismiss()
                context?.showMessage("Warning", it.message.toString())
            }
    }

    /**
     * Always closes the dialog; for a verified account it starts MainActivity and finishes the
     * host activity, so Back does not return to this screen, while false leaves the screen open.
     */
    fun signInComplete(isVerified: Boolean) {
        if (progressDialog.isShowing) progressDialog.dismiss()
        if (isVerified) {
            startActivity(Intent(activity, MainActivity::class.java))
            activity?.finish()
        }
    }

    fun sendVerifyEmail(user: FirebaseUser) {
        // The result arrives later through the completion listener, and both outcomes are shown
        // under the Warning title.
        user.sendEmailVerification().addOnCompleteListener { task: Task<Void> ->
            if (task.isSuccessful) {
                // context?. skips the message if the fragment is no longer attached when the task
                // completes.
                context?.showMessage("Warning", "Verification email sent to ${user.email}")
            } else {
                context?.showMessage("Warning", "Failed to send verification email.")
            }
        }
    }

    /**
     * Checks both fields without stopping at the first failure, so each invalid field gets its
     * error; for example, a bad email with a valid password returns false with only the email
     * layout marked. Errors on valid fields are not cleared here.
     */
    private fun isFormValidate(): Boolean {
        var isValid = true

        if (!requireView().findViewById<TextInputEditText>(R.id.edtEmailText).text.toString()
                .isEmailValid()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.edtEmail).error =
                getString(R.string.email_field_error)
            isValid = false
        }
        if (!requireView().findViewById<TextInputEditText>(R.id.edtPasswordText).text.toString()
                .isPasswordValid()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.edtPassword).error =
                getString(R.string.password_field_error)
            isValid = false
        }

        return isValid
    }
}
