// Stands in for the synthetic view accessors that the Kotlin Android Extensions plugin would
// generate for layout detail_fragment (View receiver),
// one findViewById property for each name the app uses.
package kotlinx.android.synthetic.main.detail_fragment.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evdavik.recipe.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hootsuite.nachos.NachoTextView

/**
 * Each property searches the receiver's subtree on every read, so keep a reference to a view read
 * often; a receiver lacking the id makes the read throw.
 */
val View.imgRecipeArea: FrameLayout get() = findViewById(R.id.imgRecipeArea)
val View.imgRecipe: ImageView get() = findViewById(R.id.imgRecipe)
val View.imgRecipePlaceholder: LinearLayout get() = findViewById(R.id.imgRecipePlaceholder)
val View.imgRecipeAdd: ImageView get() = findViewById(R.id.imgRecipeAdd)
val View.txtRecipeAdd: TextView get() = findViewById(R.id.txtRecipeAdd)
val View.imgUser: ImageView get() = findViewById(R.id.imgUser)
val View.txtName: TextView get() = findViewById(R.id.txtName)
val View.edtRecipeName: TextInputEditText get() = findViewById(R.id.edtRecipeName)
/**
 * edtAbout is the TextInputLayout wrapper; the typed text lives in its inner field edtAboutText.
 */
val View.edtAbout: TextInputLayout get() = findViewById(R.id.edtAbout)
val View.edtAboutText: TextInputEditText get() = findViewById(R.id.edtAboutText)
val View.edtTime: TextInputEditText get() = findViewById(R.id.edtTime)
val View.edtServing: TextInputEditText get() = findViewById(R.id.edtServing)
val View.chipTextField: NachoTextView get() = findViewById(R.id.chipTextField)
