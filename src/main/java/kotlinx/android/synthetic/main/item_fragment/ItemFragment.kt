// Stands in for the synthetic view accessors that the Kotlin Android Extensions plugin would
// generate for layout item_fragment (Fragment receiver, read from its view),
// one findViewById property for each name the app uses.
package kotlinx.android.synthetic.main.item_fragment

import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.evdavik.recipe.R

/**
 * requireView throws when read before the fragment has a view or after that view is destroyed.
 */
val Fragment.imgRecipe: ImageView get() = requireView().findViewById(R.id.imgRecipe)
val Fragment.imgUser: ImageView get() = requireView().findViewById(R.id.imgUser)
