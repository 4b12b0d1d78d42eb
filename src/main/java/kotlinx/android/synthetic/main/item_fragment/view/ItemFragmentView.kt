// Stands in for the synthetic view accessors that the Kotlin Android Extensions plugin would
// generate for layout item_fragment (View receiver),
// one findViewById property for each name the app uses.
package kotlinx.android.synthetic.main.item_fragment.view

import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.evdavik.recipe.R
import com.google.android.material.chip.ChipGroup
import com.taufiqrahman.reviewratings.RatingReviews

/**
 * Each property runs findViewById on its receiver every time it is read, with nothing cached. Only
 * the receiver's own subtree is searched, so the receiver must be a view that contains the
 * item_fragment layout.
 */
val View.nestedScrollView: NestedScrollView get() = findViewById(R.id.nestedScrollView)
/**
 * The declared type becomes the type argument of findViewById. A layout view of another class
 * therefore fails with a cast error when the property is read, not when the layout is inflated.
 */
val View.imgRecipe: ImageView get() = findViewById(R.id.imgRecipe)
val View.txtRecipeName: TextView get() = findViewById(R.id.txtRecipeName)
val View.imgUser: ImageView get() = findViewById(R.id.imgUser)
val View.txtAddress: TextView get() = findViewById(R.id.txtAddress)
val View.txtRecipeCount: TextView get() = findViewById(R.id.txtRecipeCount)
val View.txtFollowers: TextView get() = findViewById(R.id.txtFollowers)
val View.txtFollowing: TextView get() = findViewById(R.id.txtFollowing)
val View.rltAboutTitle: RelativeLayout get() = findViewById(R.id.rltAboutTitle)
val View.txtAbout: TextView get() = findViewById(R.id.txtAbout)
val View.chipGroup: ChipGroup get() = findViewById(R.id.chipGroup)
val View.rltRatingReview: RelativeLayout get() = findViewById(R.id.rltRatingReview)
val View.txtReviewCount: TextView get() = findViewById(R.id.txtReviewCount)
val View.txtRatingCountWidget: TextView get() = findViewById(R.id.txtRatingCountWidget)
val View.ratingBarWidget: RatingBar get() = findViewById(R.id.ratingBarWidget)
val View.txtTotalReviewersWidget: TextView get() = findViewById(R.id.txtTotalReviewersWidget)
/**
 * The property name matches the layout id exactly, underscores included, like every accessor here.
 */
val View.rating_reviews: RatingReviews get() = findViewById(R.id.rating_reviews)
val View.rltRatingThisRecipe: RelativeLayout get() = findViewById(R.id.rltRatingThisRecipe)
/**
 * imgRating1 to imgRating5 are five separate lookups, one per id. There is no indexed form, so
 * reading each star costs its own search.
 */
val View.imgRating1: ImageView get() = findViewById(R.id.imgRating1)
val View.imgRating2: ImageView get() = findViewById(R.id.imgRating2)
val View.imgRating3: ImageView get() = findViewById(R.id.imgRating3)
val View.imgRating4: ImageView get() = findViewById(R.id.imgRating4)
val View.imgRating5: ImageView get() = findViewById(R.id.imgRating5)
/**
 * This is typed as RelativeLayout, so it returns a container, not a list view.
 */
val View.rltRecyclerView: RelativeLayout get() = findViewById(R.id.rltRecyclerView)
