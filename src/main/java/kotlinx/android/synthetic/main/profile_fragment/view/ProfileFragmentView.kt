// Stands in for the synthetic view accessors that the Kotlin Android Extensions plugin would
// generate for layout profile_fragment (View receiver),
// one findViewById property for each name the app uses.
package kotlinx.android.synthetic.main.profile_fragment.view

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.R

/**
 * Each read searches the receiver's subtree again with findViewById, so the receiver must hold the
 * profile_fragment layout.
 */
val View.imgBackground: ImageView get() = findViewById(R.id.imgBackground)
/**
 * imgUser, txtFollowers, txtFollowing, rltAboutTitle and txtAbout also exist with a View receiver
 * in the item_fragment view package, and imgUser and txtName in the detail_fragment one. If a file
 * star-imports two of these packages, the shared names become ambiguous, and one side needs an
 * explicit import or alias.
 */
val View.imgUser: ImageView get() = findViewById(R.id.imgUser)
val View.txtName: TextView get() = findViewById(R.id.txtName)
val View.txtCity: TextView get() = findViewById(R.id.txtCity)
val View.txtPoint: TextView get() = findViewById(R.id.txtPoint)
val View.txtFollowers: TextView get() = findViewById(R.id.txtFollowers)
val View.txtFollowing: TextView get() = findViewById(R.id.txtFollowing)
val View.rltAboutTitle: RelativeLayout get() = findViewById(R.id.rltAboutTitle)
val View.txtAbout: TextView get() = findViewById(R.id.txtAbout)
/**
 * Five section pairs follow, each a RelativeLayout header and a RecyclerView list: recipe,
 * favourite, history, following and followers.
 */
val View.rltRecipe: RelativeLayout get() = findViewById(R.id.rltRecipe)
val View.rvRecipe: RecyclerView get() = findViewById(R.id.rvRecipe)
val View.rltFavourite: RelativeLayout get() = findViewById(R.id.rltFavourite)
val View.rvFavourite: RecyclerView get() = findViewById(R.id.rvFavourite)
val View.rltHistory: RelativeLayout get() = findViewById(R.id.rltHistory)
val View.rvHistory: RecyclerView get() = findViewById(R.id.rvHistory)
val View.rltFollowing: RelativeLayout get() = findViewById(R.id.rltFollowing)
val View.rvFollowing: RecyclerView get() = findViewById(R.id.rvFollowing)
val View.rltFollowers: RelativeLayout get() = findViewById(R.id.rltFollowers)
val View.rvFollowers: RecyclerView get() = findViewById(R.id.rvFollowers)
