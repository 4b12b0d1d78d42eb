/*
 * Lets a signed-in user give one recipe a score of one to five stars, add a note, and post it from
 * the toolbar menu. onViewCreated reads the "recipeId" and "userRating" arguments and asks
 * RatingViewModel to load the recipe and the current user. Observers on those LiveData set the
 * toolbar text and fill in name and imageUrl. Star taps and the preset argument both write
 * userRatingScore and redraw the five stars. The post action reads these fields, builds a Rating
 * and passes it to setRatingByRecipeId, whose error string decides whether to leave the screen or
 * show a toast.
 */
package com.evdavik.recipe.ui.user.rating

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Rating
import com.evdavik.recipe.util.extension.getDrawableResource
import com.evdavik.recipe.util.extension.hideKeyboard
import com.evdavik.recipe.util.extension.showMessage
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth

/**
 * Implements View.OnClickListener so that all five star ImageViews share the single onClick
 * handler below.
 */
class RatingFragment : Fragment(), View.OnClickListener{

    /**
     * Assigned in onViewCreated. onOptionsItemSelected also uses it, so the post action relies on
     * the view having been created first.
     */
    private lateinit var ratingViewModel: RatingViewModel

    private lateinit var mAuth: FirebaseAuth
    /**
     * Read from the "recipeId" argument. It is force-unwrapped both when loading and when posting,
     * so a missing argument throws NullPointerException.
     */
    private var recipeId: String? = null
    /**
     * Null when FirebaseAuth has no signed-in user. getUserById takes it as nullable, but the post
     * action unwraps it with !!, which throws if it is null.
     */
    private var uid: String? = null
    private var name: String = ""
    private var imageUrl: String = ""

    /**
     * Stays 0 until a preset argument from 1 to 5 or a star tap sets it. Posting with neither in
     * place builds the Rating with a score of 0.
     */
    private var userRatingScore: Int = 0

    companion object {

        private val TAG: String = RatingFragment::class.java.simpleName

        fun newInstance() = RatingFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the fragment gets neither onCreateOptionsMenu nor
        // onOptionsItemSelected, so the post action would never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.rating_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the ViewModel and its LiveData outlive view recreation
        // within the same fragment.
        ratingViewModel =
            ViewModelProviders.of(this).get(RatingViewModel::class.java)

        // getInt returns 0 when the key is absent, and the result is null only when there are no
        // arguments. Neither 0 nor null matches a branch of the when below, so the stars keep
        // their layout drawables and the score stays 0.
        val userRating = arguments?.getInt("userRating")
        recipeId = arguments?.getString("recipeId")

        // The load is started before the observer is added. The observer is bound to
        // viewLifecycleOwner, so it is removed when the view is destroyed.
        ratingViewModel.getRecipeById(recipeId!!)
        ratingViewModel.recipe.observe(viewLifecycleOwner, Observer {
            // The toolbar is looked up in the host activity, not in this fragment's view, so the
            // activity layout must contain R.id.toolbar. Each recipe emission rewrites both the
            // title and the subtitle.
            requireActivity().findViewById<Toolbar>(R.id.toolbar).title = it.title
            requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "Rate this recipe"
        })

        mAuth = FirebaseAuth.getInstance()
        uid = mAuth.currentUser?.uid
        ratingViewModel.getUserById(uid)
        // name and imageUrl are assigned only once the user LiveData emits. Posting from the menu
        // before then sends both empty.
        ratingViewModel.user.observe(viewLifecycleOwner, Observer {
            name = it.name
            imageUrl = it.imageUrl
        })

        // Restores an earlier score. For example, userRating 3 fills stars 1 to 3, outlines stars
        // 4 and 5, and sets userRatingScore to 3. This is the same drawing that onClick does for a
        // tap.
        when (userRating) {
            1 -> {
                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                userRatingScore = 1
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                userRatingScore = 2
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                userRatingScore = 3
            }
            4 -> {
                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                userRatingScore = 4
            }
            5 -> {
                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                userRatingScore = 5
            }
        }

        // Listeners are attached after the preset, so a later tap overrides the restored score.
        requireView().findViewById<ImageView>(R.id.imgRating1).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.imgRating2).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.imgRating3).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.imgRating4).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.imgRating5).setOnClickListener(this)

        // Only calls showMessage with the under_development string. context?. skips the call if
        // the fragment is no longer attached.
        requireView().findViewById<MaterialButton>(R.id.btnLearnMore).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                context?.showMessage("Information",getString(R.string.under_development))
            }
        })
    }

    /**
     * Inflates the shared recipe post menu, then removes the settings and share items, leaving the
     * post action for this screen.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recipe_post_menu, menu)
        menu.removeItem(R.id.action_settings)
        menu.removeItem(R.id.action_share)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_post -> {
                // A Rating is assembled at tap time from the current fields: name and imageUrl
                // from the user observer, the selected score, the text in edtAboutText, and
                // System.currentTimeMillis() as the epoch-millisecond timestamp.
                // setRatingByRecipeId returns an error message rather than throwing.
                val errorMsg = ratingViewModel.setRatingByRecipeId(
                    recipeId!!,
                    Rating(
                        uid!!,
                        name,
                        imageUrl,
                        userRatingScore,
                        requireView().findViewById<TextInputEditText>(R.id.edtAboutText).text.toString(),
                        System.currentTimeMillis()
                    )
                )

                // TextUtils.isEmpty is true for both null and "", so either result counts as
                // success. view?. skips hiding the keyboard if the view is already gone, and
                // navigateUp then returns to the previous destination.
                if (TextUtils.isEmpty(errorMsg)) {
                    view?.hideKeyboard()
                    findNavController().navigateUp()
                } else {
                    // On failure, the message from the ViewModel is shown as is and the screen
                    // stays open, so the user can change the score or text and post again.
                    Toast.makeText(
                        requireContext(),
                        errorMsg,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Even after the post action is handled, the method returns the superclass result rather
        // than true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Tapping star N fills stars 1 to N with ic_baseline_star_24, outlines the rest with
     * ic_outline_star_border_24, and sets userRatingScore to N. For example, tapping imgRating4
     * gives four filled stars, one outlined star, and a score of 4. Tapping the same star again
     * redraws the same state, and clicks from any other view id fall through unchanged.
     */
    override fun onClick(view: View) {
        when (view.id) {


            // Star 1 is the lowest score; tapping it after a higher score clears every star above
            // it.
            R.id.imgRating1 -> {

                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                userRatingScore = 1
            }

            R.id.imgRating2 -> {

                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                userRatingScore = 2
            }

            R.id.imgRating3 -> {

                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                userRatingScore = 3
            }

            R.id.imgRating4 -> {

                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_outline_star_border_24))

                userRatingScore = 4
            }

            // The highest score: all five stars are filled and none are outlined.
            R.id.imgRating5 -> {

                requireView().findViewById<ImageView>(R.id.imgRating1)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating2)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating3)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating4)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                requireView().findViewById<ImageView>(R.id.imgRating5)
                    .setImageDrawable(getDrawableResource(requireContext(), R.drawable.ic_baseline_star_24))

                userRatingScore = 5
            }
        }
    }
}
