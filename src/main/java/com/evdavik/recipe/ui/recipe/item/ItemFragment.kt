/*
 * Shows one recipe's details screen and lets the signed-in user bookmark it, rate it, open related
 * screens and browse similar recipes. Data flows one way: onViewCreated asks ItemViewModel for the
 * current user and the recipe, and LiveData observers push results back into the views, with the
 * recipe observer calling initializeView. initializeView in turn asks the view model for similar
 * recipes and the recipe's author, whose observers fill the horizontal list and the author row.
 * Fields such as recipeId, uid, favouriteList and isFavourite are shared state written by these
 * observers and read later by the menu, click handlers and the long-press dialog sheet. The
 * bookmark icon is set from whichever of the recipe or current-user emissions arrives, and only
 * once the options menu exists.
 */
package com.evdavik.recipe.ui.recipe.item

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.util.getRatingArray
import com.evdavik.recipe.util.getRatingScore
import com.evdavik.recipe.util.adapter.RecipeAdapter
import com.evdavik.recipe.util.extension.getDrawableResource
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.firebase.auth.FirebaseAuth
import com.marcoscg.dialogsheet.DialogSheet
import com.taufiqrahman.reviewratings.BarLabels
import kotlinx.android.synthetic.main.item_fragment.*
import kotlinx.android.synthetic.main.item_fragment.view.*

class ItemFragment : Fragment(), View.OnClickListener,
    RecipeAdapter.OnItemClickListener, RecipeAdapter.OnItemLongClickListener {

    private lateinit var itemViewModel: ItemViewModel
    // Used only by the long-press dialog sheet image: a failed load shows the placeholder, and the
    // image is center-cropped and then given rounded corners of radius 20.
    private val requestOption = RequestOptions()
        .error(R.drawable.image_placeholder)
        .transform(CenterCrop(), RoundedCorners(20))
    // Whether recipeId is in favouriteList; recomputed when the current user or the recipe emits,
    // and read by the bookmark menu item to choose between remove and add.
    private var isFavourite: Boolean = false
    // Author of the displayed recipe, taken from the recipe; used to load the author and as the
    // argument for the profile screen.
    private var uid: String? = null
    // Signed-in user's id, passed to every favourite, history and view-count call.
    private var currentUid: String? = null
    private var recipeTitle: String? = null
    private var recipeId: String? = null
    // Ids from the current user's favourites map values; empty until the current user emits.
    private var favouriteList: List<String> = emptyList()
    // Kept so observers can change the bookmark icon later; null until onCreateOptionsMenu runs,
    // so earlier icon updates are skipped by the safe calls.
    private var optionMenu: Menu? = null
    // 0 until a star is tapped, then 1 to 5 matching the tapped star.
    private var userRatingScore: Int = 0

    companion object {
        private val TAG = ItemFragment::class.simpleName.toString()
        /**
         * Takes no arguments, so a fragment made here has no recipeId until arguments are set on
         * it.
         */
        fun newInstance() = ItemFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and optionMenu stays null.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.item_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the recipe, user and similar-recipe LiveData live as long as
        // the fragment does.
        itemViewModel = ViewModelProviders.of(this).get(ItemViewModel::class.java)
        val adapter = RecipeAdapter(requireContext())
        // click listener
        adapter.setOnItemClickListener(this)
        adapter.setOnItemLongClickListener(this)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.adapter = adapter
        // Similar recipes scroll horizontally; item taps and long presses come back to
        // onItemClicked and onItemLongClicked.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        // Needs a signed-in user; with none, the non-null assertion throws before anything loads.
        currentUid = FirebaseAuth.getInstance().currentUser!!.uid
        itemViewModel.getCurrentUser(currentUid)
        // Without a "recipeId" argument no recipe is requested, so initializeView never runs and
        // recipeId stays null.
        recipeId = arguments?.getString("recipeId")
        recipeId?.let {
            itemViewModel.getRecipeById(it)
        }
        // Each new recipe emission, including one from tapping a similar recipe, re-renders the
        // whole screen.
        itemViewModel.recipe.observe(viewLifecycleOwner, Observer { currentRecipe ->
            initializeView(currentRecipe)
        })
        itemViewModel.similarRecipes.observe(viewLifecycleOwner, Observer { recipes ->
            adapter.setRecipe(recipes)
        })
        // This user is the recipe's author, loaded by initializeView through getUserById(uid), not
        // the signed-in user.
        itemViewModel.user.observe(viewLifecycleOwner, Observer { user ->
            requireView().txtAddress.text = "by ${user.name}"
            // Avatar is cropped to a circle.
            Glide.with(imgUser.context)
                .load(user.imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .into(requireView().imgUser)
        })
        itemViewModel.currentUser.observe(viewLifecycleOwner, Observer { user ->
            favouriteList = user.favourites.values.toList()
            // Runs whenever the current user's data changes, which may come before or after the
            // recipe loads; with no recipeId argument nothing is a favourite.
            isFavourite = favouriteList.contains(recipeId)
            if (isFavourite) {
                optionMenu?.findItem(R.id.action_bookmark)?.setIcon(R.drawable.ic_baseline_bookmark_24)
            } else {
                optionMenu?.findItem(R.id.action_bookmark)?.setIcon(R.drawable.ic_outline_bookmark_border_24)
            }
        })
        requireView().imgUser.setOnClickListener(this)
    }

    // Fills every view from one recipe and is called both by the recipe observer and directly by
    // the dialog sheet's open button. It also overwrites uid and recipeId, so later menu taps,
    // star taps and navigation act on this recipe. The non-null assertion on recipeId needs the
    // recipe to carry an id.
    private fun initializeView(currentRecipe: Recipe) {
        uid = currentRecipe.uid
        recipeId = currentRecipe.id
        recipeTitle = currentRecipe.title.capitalize()
        isFavourite = favouriteList.contains(recipeId!!)
        if (isFavourite) {
            optionMenu?.findItem(R.id.action_bookmark)?.setIcon(R.drawable.ic_baseline_bookmark_24)
        } else {
            optionMenu?.findItem(R.id.action_bookmark)?.setIcon(R.drawable.ic_outline_bookmark_border_24)
        }
        // The activity's toolbar is shared, so its title changes on each recipe shown.
        requireActivity().findViewById<Toolbar>(R.id.toolbar).title = recipeTitle
        requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "Recipe details"
        // These requests feed the similarRecipes and user observers, so the list and author row
        // refresh after the rest of the screen.
        itemViewModel.getSimilarRecipe(currentRecipe)
        itemViewModel.getUserById(uid)
        Glide.with(imgRecipe.context).load(currentRecipe.imageURL).into(requireView().imgRecipe)
        requireView().txtRecipeName.text = recipeTitle
        requireView().txtFollowers.text = "${currentRecipe.servings} Person"
        requireView().txtFollowing.text = "${currentRecipe.prepTime} min"
        requireView().txtAbout.text = currentRecipe.description
        // Chips are rebuilt on each call; clearing first keeps tags from earlier recipes from
        // piling up.
        requireView().chipGroup.removeAllViews()
        for (chipTitle in currentRecipe.tags) {
            val chip = Chip(requireView().chipGroup.context)
            chip.text = chipTitle
            chip.tag = chipTitle
            chip.isClickable = true
            chip.isCheckable = true
            // Checking a chip opens the category screen for that tag; unchecking does nothing.
            chip.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    findNavController().navigate(
                        R.id.action_nav_recipe_item_to_nav_recipe_category,
                        bundleOf("tag" to chipTitle)
                    )
                }
            }
            requireView().chipGroup.addView(chip)
        }
        // Only one chip can be checked at a time.
        requireView().chipGroup.isSingleSelection = true
        // One colour per rating bar, all five the primary colour.
        val ratingColor = intArrayOf(
            resources.getColor(R.color.color_primary),
            resources.getColor(R.color.color_primary),
            resources.getColor(R.color.color_primary),
            resources.getColor(R.color.color_primary),
            resources.getColor(R.color.color_primary)
        )
        requireView().rating_reviews.createRatingBars(
            100,
            BarLabels.STYPE3,
            ratingColor,
            getRatingArray(currentRecipe.rating.values)
        )
        // getRatingScore returns text here and is parsed with toFloat for the star widget below,
        // so its result must be a decimal number string or toFloat throws.
        requireView().txtRecipeCount.text = getRatingScore(currentRecipe.rating.values)
        requireView().txtReviewCount.text = "${currentRecipe.rating.size} reviews"
        requireView().txtRatingCountWidget.text = getRatingScore(currentRecipe.rating.values)
        requireView().txtTotalReviewersWidget.text = "${currentRecipe.rating.size} reviews"
        // A 0.1 step lets the widget show fractional scores such as 4.3 instead of rounding to
        // half stars.
        requireView().ratingBarWidget.stepSize = 0.1f
        requireView().ratingBarWidget.rating = getRatingScore(currentRecipe.rating.values).toFloat()
        requireView().imgRating1.setOnClickListener(this)
        requireView().imgRating2.setOnClickListener(this)
        requireView().imgRating3.setOnClickListener(this)
        requireView().imgRating4.setOnClickListener(this)
        requireView().imgRating5.setOnClickListener(this)
        requireView().rltAboutTitle.setOnClickListener(this)
        requireView().rltRatingReview.setOnClickListener(this)
        requireView().rltRatingThisRecipe.setOnClickListener(this)
        requireView().rltRecyclerView.setOnClickListener(this)
        // Returns to the top so a newly shown recipe starts at its header.
        requireView().nestedScrollView.scrollTo(0, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The shared menu resource is inflated, then the settings and share items are dropped,
        // leaving bookmark among the items shown here.
        inflater.inflate(R.menu.recipe_item_menu, menu)
        optionMenu = menu
        menu.removeItem(R.id.action_settings)
        menu.removeItem(R.id.action_share)
        super.onCreateOptionsMenu(menu, inflater)
    }

    // The favourite is toggled from the current isFavourite value, which is not flipped here; the
    // flag and icon change only when the current user or recipe emits again. recipeId must already
    // be set or the assertion throws. The call to super runs for every item.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_bookmark -> {
                if (isFavourite) {
                    Log.e(TAG, "removeFavourite($currentUid, $recipeId)")
                    itemViewModel.removeFavourite(currentUid, recipeId!!)
                } else {
                    Log.e(TAG, "setFavourite($currentUid, $recipeId)")
                    itemViewModel.setFavourite(currentUid, recipeId!!)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Taps on the author avatar, the five rating stars, the about row, the reviews row and the
    // list row are routed here by view id.
    override fun onClick(view: View) {
        when (view.id) {
            R.id.imgUser -> {
                findNavController().navigate(R.id.action_nav_recipe_item_to_nav_user_profile, bundleOf("uid" to uid))
            }
            // Each star case fills stars 1 to n and outlines the rest, then opens the rating
            // screen with n. For example, tapping imgRating3 fills stars 1 to 3, outlines 4 and 5,
            // and sends userRating 3 with recipeId.
            R.id.imgRating1 -> {
                requireView().imgRating1.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating2.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                requireView().imgRating3.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                requireView().imgRating4.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                requireView().imgRating5.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                userRatingScore = 1
                findNavController().navigate(
                    R.id.action_nav_recipe_item_to_nav_user_rating,
                    bundleOf("userRating" to userRatingScore, "recipeId" to recipeId)
                )
            }
            R.id.imgRating2 -> {
                requireView().imgRating1.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating2.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating3.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                requireView().imgRating4.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                requireView().imgRating5.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                userRatingScore = 2
                findNavController().navigate(
                    R.id.action_nav_recipe_item_to_nav_user_rating,
                    bundleOf("userRating" to userRatingScore, "recipeId" to recipeId)
                )
            }
            R.id.imgRating3 -> {
                requireView().imgRating1.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating2.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating3.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating4.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                requireView().imgRating5.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                userRatingScore = 3
                findNavController().navigate(
                    R.id.action_nav_recipe_item_to_nav_user_rating,
                    bundleOf("userRating" to userRatingScore, "recipeId" to recipeId)
                )
            }
            R.id.imgRating4 -> {
                requireView().imgRating1.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating2.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating3.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating4.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating5.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_outline_star_border_24))
                userRatingScore = 4
                findNavController().navigate(
                    R.id.action_nav_recipe_item_to_nav_user_rating,
                    bundleOf("userRating" to userRatingScore, "recipeId" to recipeId)
                )
            }
            R.id.imgRating5 -> {
                requireView().imgRating1.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating2.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating3.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating4.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                requireView().imgRating5.setImageDrawable(requireContext().getDrawableResource(R.drawable.ic_baseline_star_24))
                userRatingScore = 5
                findNavController().navigate(
                    R.id.action_nav_recipe_item_to_nav_user_rating,
                    bundleOf("userRating" to userRatingScore, "recipeId" to recipeId)
                )
            }
            // Each navigation passes the recipeId of the recipe currently shown, which may be null
            // if no recipe has loaded yet.
            R.id.rltAboutTitle -> {
                findNavController().navigate(R.id.action_nav_recipe_item_to_nav_recipe_about, bundleOf("recipeId" to recipeId))
            }
            R.id.rltRatingReview -> {
                findNavController().navigate(
                    R.id.action_nav_recipe_item_to_nav_user_review,
                    bundleOf("recipeId" to recipeId, "recipeTitle" to recipeTitle)
                )
            }
            R.id.rltRecyclerView -> {
                Log.e(TAG, "R.id.rltRecyclerView")
            }
        }
    }

    // Recording history and a view happens before the load; the loaded recipe then comes back
    // through the recipe observer and redraws the screen in place.
    override fun onItemClicked(view: View, position: Int, recipe: Recipe) {
        // add to user history
        itemViewModel.setHistory(currentUid, recipe.id)
        // set total view
        itemViewModel.setTotalView(currentUid, recipe.id)
        itemViewModel.getRecipeById(recipe.id)
    }

    override fun onItemLongClicked(view: View, position: Int, recipe: Recipe) {
        showMessage(recipe)
    }

    // Builds a fresh preview sheet on each long press, so its favourite state is read from
    // favouriteList at open time.
    private fun showMessage(recipe: Recipe) {
        var isFav = false
        val dialogSheet = DialogSheet(context)
        dialogSheet.setView(R.layout.item_recipe_log_click)
        val view = dialogSheet.inflatedView
        val button = view.findViewById<MaterialButton>(R.id.btn)
        val lytFavBtn = view.findViewById<LinearLayout>(R.id.lytFavBtn)
        val txtFollowing = view.findViewById<TextView>(R.id.txtFollowing)
        val txtRecipeCount = view.findViewById<TextView>(R.id.txtRecipeCount)
        val txtRecipeName = view.findViewById<TextView>(R.id.txtRecipeName)
        val txtRecipeAbout = view.findViewById<TextView>(R.id.txtRecipeAbout)
        val txtFav = view.findViewById<TextView>(R.id.txtFav)
        val imgRecipe = view.findViewById<ImageView>(R.id.imgRecipe)
        val imgFav = view.findViewById<ImageView>(R.id.imgFav)
        Glide.with(imgRecipe.context).load(recipe.imageURL).apply(requestOption).into(imgRecipe)
        txtRecipeName.text = recipe.title.capitalize()
        txtRecipeCount.text = getRatingScore(recipe.rating.values)
        txtFollowing.text = "${recipe.prepTime} min"
        txtRecipeAbout.text = recipe.description
        // isFav is a snapshot for this sheet only and is not written back to isFavourite.
        isFav = favouriteList.contains(recipe.id)
        if (isFav) {
            txtFav.text = "Remove recipe from favourite list"
            imgFav.setImageDrawable(
                AppCompatResources.getDrawable(
                    this.requireContext(),
                    R.drawable.ic_baseline_bookmark_24
                )
            )
        } else {
            txtFav.text = "Add recipe to favourite list"
            imgFav.setImageDrawable(
                AppCompatResources.getDrawable(
                    this.requireContext(),
                    R.drawable.ic_outline_bookmark_border_24
                )
            )
        }
        // Opening from the sheet records history and a view, then renders the passed recipe
        // directly with initializeView rather than fetching it by id.
        button.setOnClickListener {
            dialogSheet.dismiss()
            itemViewModel.setHistory(currentUid, recipe.id)
            itemViewModel.setTotalView(currentUid, recipe.id)
            initializeView(recipe)
        }
        // Adds or removes the favourite based on the snapshot taken when the sheet opened.
        lytFavBtn.setOnClickListener {
            dialogSheet.dismiss()
            if (isFav) {
                itemViewModel.removeFavourite(currentUid, recipe.id)
                txtFav.text = "Add recipe to favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        this.requireContext(),
                        R.drawable.ic_outline_bookmark_border_24
                    )
                )
            } else {
                itemViewModel.setFavourite(currentUid, recipe.id)
                txtFav.text = "Remove recipe from favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        this.requireContext(),
                        R.drawable.ic_baseline_bookmark_24
                    )
                )
            }
        }
        dialogSheet.show()
    }
}
