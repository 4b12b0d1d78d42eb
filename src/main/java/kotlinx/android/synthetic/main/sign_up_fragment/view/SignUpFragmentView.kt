// Stands in for the synthetic view accessors that the Kotlin Android Extensions plugin would
// generate for layout sign_up_fragment (View receiver),
// one findViewById property for each name the app uses.
package kotlinx.android.synthetic.main.sign_up_fragment.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.evdavik.recipe.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Fields come in pairs: the TextInputLayout wrapper, then the TextInputEditText inside it (the
 * *Text property) that holds the typed value.
 */
val View.edtName: TextInputLayout get() = findViewById(R.id.edtName)
val View.edtNameText: TextInputEditText get() = findViewById(R.id.edtNameText)
val View.edtEmail: TextInputLayout get() = findViewById(R.id.edtEmail)
val View.edtEmailText: TextInputEditText get() = findViewById(R.id.edtEmailText)
val View.edtPassword1: TextInputLayout get() = findViewById(R.id.edtPassword1)
val View.edtPassword1Text: TextInputEditText get() = findViewById(R.id.edtPassword1Text)
val View.btnSignIn: MaterialButton get() = findViewById(R.id.btnSignIn)
val View.btnGoogle: ImageButton get() = findViewById(R.id.btnGoogle)
val View.btnFacebook: ImageButton get() = findViewById(R.id.btnFacebook)
val View.btnTwitter: ImageButton get() = findViewById(R.id.btnTwitter)
val View.txtHyperlink: TextView get() = findViewById(R.id.txtHyperlink)
