/*
 * Creates accounts in two ways: with an email and password, or with a Google account exchanged for
 * a Firebase credential. Either way it writes a User record to the Realtime Database under
 * users/<uid>. onViewCreated builds the auth objects, the database reference and one shared
 * progress dialog before wiring the form. Each flow shows that dialog first and closes it on
 * success or failure. Email sign-up returns to the sign-in destination once its record is saved.
 * Google sign-in writes a record only if none exists, and opens MainActivity only when the email
 * is verified.
 */
package com.evdavik.recipe.ui.login.signup

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.sign_up_fragment.view.*

class SignUpFragment : Fragment() {

    companion object {

        private val TAG = SignUpFragment::class.java.simpleName

        fun newInstance() = SignUpFragment()

        /**
         * onActivityResult acts only on this request code; results with any other code are passed
         * to super and otherwise ignored.
         */
        private const val REQ_SIGN_IN = 987
    }

    private lateinit var signUpViewModel: SignUpViewModel

    private lateinit var mGoogleSignInClient: GoogleSignInClient

    private lateinit var mAuth: FirebaseAuth

    private lateinit var userDatabase: DatabaseReference

    // One dialog serves every flow, and each callback checks isShowing before dismissing, so a
    // dialog another path already closed is not dismissed again.
    private lateinit var progressDialog: ProgressDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sign_up_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        signUpViewModel = ViewModelProviders.of(this).get(SignUpViewModel::class.java)

        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        mAuth = FirebaseAuth.getInstance()

        // Because requestIdToken was set in gso, the returned account carries an ID token, which
        // firebaseAuthWithGoogle needs to build its Firebase credential.
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)

        // Records are keyed by uid under this node, so setValue on the same uid replaces that
        // user's record rather than adding a second one.
        userDatabase = FirebaseDatabase.getInstance().reference.child("users")
        progressDialog = ProgressDialog(requireContext())

        // setupSignUpUI reads fields through requireView, so it can only run once the view exists,
        // as it does here.
        setupSignUpUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when Google sign-in fails or is cancelled; the
                // catch closes the dialog opened by btnGoogle and shows the error text.
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                if (progressDialog.isShowing) progressDialog.dismiss()
                context?.showMessage("warning", e.message.toString())
            }
        }
    }

    private fun setupSignUpUI() {
        // Each listener rechecks only its own field on every edit; isFormValidate repeats the same
        // checks at submit, so a field the user never touched is still caught.
        requireView().edtNameText.afterTextChanged {
            requireView().edtName.error = if (!requireView().edtNameText.text.isNullOrBlank()) "" else getString(
                R.string.name_field_error
            )
        }
        requireView().edtEmailText.afterTextChanged {
            requireView().edtEmail.error = if (isEmailValid(it)) "" else getString(R.string.email_field_error)
        }
        requireView().edtPassword1Text.afterTextChanged {
            requireView().edtPassword1.error = if (isPasswordValid(it)) "" else getString(R.string.password_field_error)
        }

        requireView().btnSignIn.setOnClickListener {
            if (!progressDialog.isShowing) progressDialog.show()

            // Title and message are set on every click because the same dialog is reused by the
            // Google flow with different text.
            progressDialog.setTitle("Sign up")
            progressDialog.setMessage("Creating new account...")

            createUserWithEmailAndPassword()
        }

        requireView().btnGoogle.setOnClickListener {
            if (!progressDialog.isShowing) progressDialog.show()

            progressDialog.setTitle("Sign in")
            progressDialog.setMessage("Validate sign process...")

            // The chosen account comes back through onActivityResult with REQ_SIGN_IN, which
            // continues the flow in firebaseAuthWithGoogle.
            startActivityForResult(mGoogleSignInClient.signInIntent,
                REQ_SIGN_IN
            )
        }

        requireView().btnFacebook.setOnClickListener {
            context?.showMessage("Information", getString(R.string.under_development))
        }

        requireView().btnTwitter.setOnClickListener {
            context?.showMessage("Information", getString(R.string.under_development))
        }

        // The span offsets match this text: "Already have an account? " is 25 characters, so 25 to
        // 32 (end exclusive) covers the 7 characters of "Sign in". Editing the text means
        // recomputing both offsets.
        val signInLink = SpannableString("Already have an account? Sign in")

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                findNavController().navigate(R.id.nav_sign_in)
            }
        }; signInLink.setSpan(
            clickableSpan,
            25,
            32,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        requireView().txtHyperlink.text = signInLink
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan and
        // the link would do nothing.
        requireView().txtHyperlink.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun createUserWithEmailAndPassword() {
        // When validation fails, the else branch closes the dialog the click opened and shows a
        // warning; the field errors have already been set by isFormValidate.
        if (isFormValidate()) {
            // The form is read now, as the view may be gone when the account has been made.
            val name = requireView().edtNameText.text.toString()
            val email = requireView().edtEmailText.text.toString()
            mAuth.createUserWithEmailAndPassword(email, requireView().edtPassword1Text.text.toString())
                .addOnSuccessListener {
                    // A successful createUserWithEmailAndPassword also signs the new user in, so
                    // currentUser here is the account just created.
                    val user = mAuth.currentUser!!
                    if (!user.isEmailVerified) {
                        // The verification email is sent without waiting on it; the database write
                        // below runs whether or not the email goes out.
                        this.sendVerifyEmail(user)
                    }

                    // Email sign-up has no photo, so the last field is stored empty.
                    val model = User(
                        user.uid,
                        name,
                        email,
                        ""
                    )
                    userDatabase.child(model.uid).setValue(model).addOnSuccessListener {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        // The write finishes asynchronously, so navigation runs only while the
                        // fragment still has a view; otherwise just the dialog is closed.
                        if (view != null) findNavController().navigate(R.id.nav_sign_in)
                    }.addOnFailureListener { err ->
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        context?.showMessage("Warning", err.message.toString())
                    }
                }.addOnFailureListener { err ->
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    context?.showMessage("Warning", err.message.toString())
                }
        } else {
            if (progressDialog.isShowing) progressDialog.dismiss()
            context?.showMessage("Warning", "Please provide all require details")
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Only the Google ID token is used; no access token is supplied.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth.signInWithCredential(credential).addOnSuccessListener {
            val user = it.user!!

            if (!user.isEmailVerified) {
                this.sendVerifyEmail(user)
            }

            // A null displayName, email or photoUrl is stored as an empty value.
            val model = User(
                user.uid,
                user.displayName.orEmpty(),
                user.email.orEmpty(),
                user.photoUrl?.toString().orEmpty()
            )
            // A one-time read checks whether this uid already has a record. A returning Google
            // user's stored data is then left as it is, not overwritten by a fresh setValue.
            userDatabase.child(model.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    context?.showMessage("Warning", databaseError.message)
                }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (!dataSnapshot.exists()) {
                        userDatabase.child(model.uid).setValue(model).addOnSuccessListener {
                            signInComplete(user.isEmailVerified)
                        }.addOnFailureListener { err ->
                            if (progressDialog.isShowing) progressDialog.dismiss()
                            context?.showMessage("Warning", err.message.toString())
                        }
                    } else {
                        // The record already exists, so the write is skipped and sign-in completes
                        // at once.
                        signInComplete(user.isEmailVerified)
                    }
                }
            })
        }.addOnFailureListener { err ->
            if (progressDialog.isShowing) progressDialog.dismiss()
            context?.showMessage("Warning", err.message.toString())
        }
    }

    // Closes the dialog in every case. A verified user goes to MainActivity and the host activity
    // finishes, so Back does not return here. An unverified user stays on this screen.
    fun signInComplete(isEmailVerified: Boolean) {
        if (progressDialog.isShowing) progressDialog.dismiss()
        if (isEmailVerified) {
            startActivity(Intent(activity, MainActivity::class.java))
            activity?.finish()
        }
    }

    // Every check runs even after an earlier one fails, so all invalid fields show their error at
    // once, not just the first.
    private fun isFormValidate(): Boolean {
        var isFormValid = true
        if (requireView().edtNameText.text.isNullOrBlank()) {
            requireView().edtName.error = getString(R.string.name_field_error)
            isFormValid = false
        }

        if (!isEmailValid(requireView().edtEmailText.text.toString())) {
            requireView().edtEmail.error = getString(R.string.email_field_error)
            isFormValid = false
        }

        if (!isPasswordValid(requireView().edtPassword1Text.text.toString())) {
            requireView().edtPassword1.error = getString(R.string.password_field_error)
            isFormValid = false
        }

        return isFormValid
    }

    // The completion listener reports both outcomes. context?. skips the message if the fragment
    // is no longer attached when the task finishes.
    fun sendVerifyEmail(user: FirebaseUser) {
        user.sendEmailVerification()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    context?.showMessage("Warning", "Verification email sent to ${user.email}")
                } else {
                    context?.showMessage("Warning", "Failed to send verification email.")
                }
            }
    }
}
