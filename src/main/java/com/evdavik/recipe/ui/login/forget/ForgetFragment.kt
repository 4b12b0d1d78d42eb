/*
 * Sends a Firebase password-reset e-mail to the address typed on this screen, and also offers
 * links to the sign-in and sign-up destinations and a Google sign-in path. onViewCreated sets up
 * the Google client, Firebase Auth, the "users" database node and a progress dialog, then
 * setupForgetUI wires the listeners that use them. The reset path runs from the button or the Done
 * key through sendPasswordResetEmail and isFormValidate to Firebase. The Google path runs from
 * startActivityForResult through onActivityResult and firebaseAuthWithGoogle, checks the database,
 * then ends in signInComplete. Both paths share progressDialog: click handlers show it and the
 * closing callbacks dismiss it.
 */
package com.evdavik.recipe.ui.login.forget

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.User
import com.evdavik.recipe.util.extension.afterTextChanged
import com.evdavik.recipe.util.extension.isEmailValid
import com.evdavik.recipe.util.extension.showMessage
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ForgetFragment : Fragment() {

    companion object {
        fun newInstance() = ForgetFragment()

        private val TAG = ForgetFragment::class.java.simpleName
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult, so only
         * the Google sign-in result is handled there.
         */
        private val REQ_SIGN_IN = 987
    }

    private lateinit var forgetViewModel: ForgetViewModel
    private lateinit var mAuth: FirebaseAuth
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * One dialog is shared by the reset and Google flows. Every dismiss is guarded by isShowing,
     * so a path that never showed it, such as the Done key, dismisses nothing.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Points at the "users" node, where each child key is a Firebase uid holding a User record.
     */
    lateinit var userDatabase: DatabaseReference

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.forget_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        forgetViewModel = ViewModelProviders.of(this).get(ForgetViewModel::class.java)

        // Requesting the ID token with the web client id is what makes acct.idToken available to
        // GoogleAuthProvider.getCredential in firebaseAuthWithGoogle.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        mAuth = FirebaseAuth.getInstance()

        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)

        userDatabase = FirebaseDatabase.getInstance().getReference().child("users")

        progressDialog = ProgressDialog(requireContext())

        // This must come after the lateinit assignments above, because the listeners it installs
        // read mAuth, mGoogleSignInClient and progressDialog.
        setupForgetUI()
    }

    private fun setupForgetUI() {
        // The span indices below are counted by hand. "Already have an account? " is 25
        // characters, so 25..32 covers the 7 characters of "Sign in". Changing the text means
        // recomputing both ends.
        val signInLink = SpannableString("Already have an account? Sign in")

        // Only the trailing "Sign in" is clickable
        signInLink.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findNavController().navigate(R.id.nav_sign_in)
            }
        }, 25, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<TextView>(R.id.txtForget).apply {
            text = signInLink
            // ClickableSpan.onClick only receives taps when the TextView has LinkMovementMethod.
            // Without it the text shows but does not react.
            movementMethod = LinkMovementMethod.getInstance()
            visibility = View.VISIBLE
        }

        // "Don't have an account? " is 23 characters counting the apostrophe, so 23..30 spans
        // exactly "Sign up".
        val signUpLink = SpannableString("Don't have an account? Sign up")

        // Only the trailing "Sign up" is clickable
        signUpLink.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findNavController().navigate(R.id.nav_sign_up)
            }
        }, 23, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<TextView>(R.id.txtHyperlink).apply {
            text = signUpLink
            movementMethod = LinkMovementMethod.getInstance()
        }

        requireView().findViewById<TextInputEditText>(R.id.edtEmailText).apply {
            // Re-validates after every edit. A valid address sets the error to an empty string,
            // and an invalid one shows email_field_error under the layout.
            afterTextChanged {
                requireView().findViewById<TextInputLayout>(R.id.edtEmail).error =
                        if (isEmailValid(it))
                            ""
                        else
                            getString(R.string.email_field_error)
            }
            setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // The Done key starts the same reset as the button but does not show the
                    // dialog first. Returning false leaves the TextView free to apply its default
                    // action handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        sendPasswordResetEmail()
                    }
                    return false
                }
            })
        }

        requireView().findViewById<MaterialButton>(R.id.btnSignIn).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!progressDialog.isShowing)
                        progressDialog.show()

                    // The title and message are set after show(), so they replace whatever the
                    // Google flow last put in the same dialog.
                    progressDialog.setTitle("Sending E-mail")
                    progressDialog.setMessage("Sending password reset e-mail...")

                    // The dialog is dismissed on success, on validation failure and on reset
                    // failure.
                    sendPasswordResetEmail()
                }
            })
        }

        requireView().findViewById<ImageButton>(R.id.btnGoogle).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!progressDialog.isShowing)
                        progressDialog.show()

                    progressDialog.setTitle("Sign in")
                    progressDialog.setMessage("Validate sign process...")

                    // Opens the Google account picker. The dialog stays up until the chain started
                    // in onActivityResult reaches a callback that dismisses it.
                    this@ForgetFragment.startActivityForResult(mGoogleSignInClient.signInIntent, REQ_SIGN_IN)
                }
            })
        }

        requireView().findViewById<ImageButton>(R.id.btnFacebook).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The message is shown only while the fragment still has a context.
                    this@ForgetFragment.context?.let {
                        showMessage(it, "Information", getString(R.string.under_development))
                    }
                }
            })
        }

        requireView().findViewById<ImageButton>(R.id.btnTwitter).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@ForgetFragment.context?.let {
                        showMessage(it, "Information", getString(R.string.under_development))
                    }
                }
            })
        }
    }

    /**
     * Checks the address with isFormValidate, then asks Firebase Auth to send the reset mail to
     * the text exactly as typed. Success and failure each dismiss the dialog and show a message.
     * Invalid input never reaches Firebase; it only dismisses the dialog and warns.
     */
    private fun sendPasswordResetEmail() {
        if (isFormValidate()) {
            requireView().findViewById<TextInputEditText>(R.id.edtEmailText).apply {
                mAuth.sendPasswordResetEmail(this.text.toString()).addOnSuccessListener(object : OnSuccessListener<Void> {
                    override fun onSuccess(result: Void?) {
                        if (progressDialog.isShowing)
                            progressDialog.dismiss()

                        // The Firebase callback can arrive after the fragment is detached, so the
                        // message is skipped when there is no context.
                        this@ForgetFragment.context?.let {
                            showMessage(
                                it,
                                "Verification e-mail sent",
                                "We have sent an e-mail with verification link to your email. Please confirm that e-mail by clicking on that link to complete the registration process"
                            )
                        }
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        if (progressDialog.isShowing)
                            progressDialog.dismiss()
                        this@ForgetFragment.context?.let {
                            // When the exception carries no message, toString() on the null shows
                            // the text "null".
                            showMessage(it, "Warning", e.message.toString())
                        }
                    }
                })
            }
        } else {
            if (progressDialog.isShowing)
                progressDialog.dismiss()
            context?.let {
                showMessage(it, "Warning", "Please provide all required details")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_SIGN_IN) {
            // getResult throws ApiException when the sign-in fails or is cancelled, so those cases
            // land in the catch block and close the dialog.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                if (progressDialog.isShowing)
                    progressDialog.dismiss()
                context?.let {
                    showMessage(it, "warning", e.message.toString())
                }
            }
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Exchanges the Google ID token for a Firebase credential. No access token is passed.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth.signInWithCredential(credential).addOnSuccessListener(object :
                OnSuccessListener<AuthResult> {
            override fun onSuccess(authResult: AuthResult) {
                val user = authResult.user!!
                // An unverified account is sent a verification mail, but sign-in still continues.
                // signInComplete then keeps the user on this screen.
                if (!user.isEmailVerified)
                    sendVerifyEmail(user)

                // A missing name, e-mail or photo leaves the field empty.
                val newUser = User(
                    uid = user.uid,
                    name = user.displayName.orEmpty(),
                    email = user.email.orEmpty(),
                    imageUrl = user.photoUrl?.toString().orEmpty()
                )
                // A single read of users/<uid> writes the Google profile only when no record
                // exists, so an existing record is never overwritten.
                userDatabase.child(newUser.uid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            if (progressDialog.isShowing)
                                progressDialog.dismiss()
                            context?.let {
                                showMessage(it, "Warning", databaseError.message)
                            }
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (!dataSnapshot.exists()) {
                                userDatabase.child(newUser.uid).setValue(newUser)
                                    .addOnSuccessListener(object : OnSuccessListener<Void> {
                                        override fun onSuccess(result: Void?) {
                                            // user.isEmailVerified is read from the signed-in user
                                            // object. The verification mail sent above does not
                                            // change it here, so an unverified account stays on
                                            // this screen.
                                            signInComplete(user.isEmailVerified)
                                        }
                                    }).addOnFailureListener(object : OnFailureListener {
                                        override fun onFailure(e: Exception) {
                                            if (progressDialog.isShowing)
                                                progressDialog.dismiss()
                                            context?.let {
                                                showMessage(
                                                    it,
                                                    "Warning",
                                                    e.message.toString()
                                                )
                                            }
                                        }
                                    })
                            } else {
                                signInComplete(user.isEmailVerified)
                            }
                        }
                    })
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                if (progressDialog.isShowing)
                    progressDialog.dismiss()
                context?.let {
                    showMessage(it, "Warning", e.message.toString())
                }
            }
        })
    }

    /**
     * Closes the dialog. Only a verified account starts MainActivity and finishes the host
     * activity, which keeps Back from returning to the login screens. For an unverified account
     * nothing else happens.
     */
    private fun signInComplete(isVerified: Boolean) {
        if (progressDialog.isShowing)
            progressDialog.dismiss()

        if (isVerified) {
            startActivity(Intent(activity, MainActivity::class.java))
            activity?.finish()
        }
    }

    /**
     * Runs independently of the sign-in chain and only reports its outcome. It leaves the dialog
     * to signInComplete.
     */
    private fun sendVerifyEmail(user: FirebaseUser) {
        user.sendEmailVerification().addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    context?.let {
                        showMessage(it, "Warning", "Verification email sent to ${user.email}")
                    }
                } else {
                    context?.let {
                        showMessage(it, "Warning", "Failed to send verification email.")
                    }
                }
            }
        })
    }

    /**
     * Reads the field fresh on each call. An invalid address gets email_field_error and returns
     * false. A valid one returns true and leaves the current error text alone, which
     * afterTextChanged already keeps up to date.
     */
    private fun isFormValidate(): Boolean {

        if (!isEmailValid(requireView().findViewById<TextInputEditText>(R.id.edtEmailText).text.toString())) {
            requireView().findViewById<TextInputLayout>(R.id.edtEmail).error =
                getString(R.string.email_field_error)
            return false
        } else {
            return true
        }
    }
}
