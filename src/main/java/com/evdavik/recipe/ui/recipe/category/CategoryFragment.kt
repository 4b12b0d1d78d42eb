/*
 * Shows a grid of recipes for one category, chosen by the "tag" argument, and lets the user open a
 * recipe or long-press it for a bottom sheet that opens it or toggles it as a favourite. In
 * onViewCreated the tag picks which CategoryViewModel request to start and what the toolbar shows.
 * Every recipe list the view model exposes is observed, and whichever one emits replaces the
 * adapter's contents and the count label. For "fav", "his" and "previous" loading takes two steps:
 * a user is fetched first, and its observer then requests recipes from that user's favourite or
 * history ids. The signed-in user's favourites, cached in favouriteList, decide how the long-press
 * sheet labels its favourite action.
 */
package com.evdavik.recipe.ui.recipe.category

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.util.getRatingScore
import com.evdavik.recipe.util.adapter.RecipeAdapter
import com.evdavik.recipe.util.layoutManager.GridAutoLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.marcoscg.dialogsheet.DialogSheet

/**
 * Serves as its own click and long-click listener for RecipeAdapter; both are registered near the
 * end of onViewCreated.
 */
class CategoryFragment : Fragment(), RecipeAdapter.OnItemClickListener, RecipeAdapter.OnItemLongClickListener {

    private lateinit var categoryViewModel: CategoryViewModel
    /**
     * Recipe ids the signed-in user has favourited. It stays null until currentUser first emits,
     * and showMessage reads null as an empty list.
     */
    private var favouriteList: List<String>? = null
    /**
     * uid of the signed-in Firebase user, or null when nobody is signed in; passed to the history,
     * view and favourite calls.
     */
    private var currentUid: String? = null
    /**
     * Glide options shared by every sheet image: a failed load shows the placeholder, and loaded
     * images are center-cropped and then given rounded corners.
     */
    private val requestOption: RequestOptions = RequestOptions()
        .error(R.drawable.image_placeholder)
        .transform(CenterCrop(), RoundedCorners(20))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.recipe_category_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        categoryViewModel = ViewModelProviders.of(this).get(CategoryViewModel::class.java)

        // Requesting the signed-in user here lets the currentUser observer below fill
        // favouriteList before any long press.
        currentUid = FirebaseAuth.getInstance().currentUser?.uid
        categoryViewModel.getCurrentUser(currentUid)

        // tag selects the branch below; uid is read only by the "uid", "fav" and "his" branches
        // and name only by "uid". A missing argument gives null.
        val tag = arguments?.getString("tag")
        val uid = arguments?.getString("uid")
        val name = arguments?.getString("name")

        Log.e(TAG, "tag: $tag")

        val layoutManager = GridAutoLayoutManager(requireContext(), 128)
        // Every item takes exactly one span, so each row holds as many recipes as the layout
        // manager has spans.
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {

            override fun getSpanSize(position: Int): Int {
                return 1
            }
        })

        val recipeAdapter = RecipeAdapter(requireContext())

        // Every branch sets the toolbar subtitle and starts one load. "fav", "his" and "previous"
        // set no title here; the user observer sets it later. Any other tag uses the else branch:
        // "dessert" gives the title "Dessert recipes" and getRecipeByRecipeTag("dessert").
        when (tag) {

            "top" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "Trending recipes"
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "category"
                categoryViewModel.getTopRecipe(false)
            }
            "new" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "New recipes"
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "category"
                categoryViewModel.getNewRecipe(false)
            }
            "easiest" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "Easiest recipes"
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "category"
                categoryViewModel.getRecipeByRecipeTag("easy")
            }
            "quick" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "Quick recipes"
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "category"
                categoryViewModel.getQuickRecipeList(false)
            }
            "recommended" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "Recommended recipes"
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "category"
                categoryViewModel.getRecommendedRecipe(false)
            }
            "kitchen" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "Kitchen recipes"
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "category"
                categoryViewModel.getRecipeByRecipeTag("kitchen")
            }
            "uid" -> {
                // With name "Ana" the title reads "Ana's" and the subtitle "recipes", and the
                // recipes are loaded by the uid argument.
                requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "${name}'s"
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "recipes"
                categoryViewModel.getRecipeByUid(uid)
            }
            "fav" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "favourite recipes"
                categoryViewModel.getUserById(uid)
            }

            "his" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "recipe history"
                categoryViewModel.getUserById(uid)
            }

            "previous" -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "previous recipes"
                categoryViewModel.getUserById(currentUid)
            }

            else -> {
                requireActivity().findViewById<Toolbar>(R.id.toolbar).title =
                    "${tag?.capitalize()} recipes"
                requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle =
                    "category"
                categoryViewModel.getRecipeByRecipeTag(tag)
            }

        }

        // Only refreshes the cached favourite ids from the user's favourites map; the grid is not
        // touched.
        categoryViewModel.currentUser.observe(viewLifecycleOwner, { user ->
            favouriteList = user.favourites.values.toList()
        })

        // This observer and the ones below all do the same work. setRecipe replaces the adapter's
        // list, and the label shows the list size, so three recipes give "3 Recipes". Whichever
        // LiveData emits last decides what the grid shows.
        categoryViewModel.recipes.observe(viewLifecycleOwner, {recipeList->
            recipeAdapter.setRecipe(recipeList)
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (recipeList.isEmpty()) 0 else recipeList.size} Recipes"
        })

        categoryViewModel.recipeByUid.observe(viewLifecycleOwner, {recipeList->
            recipeAdapter.setRecipe(recipeList)
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (recipeList.isEmpty()) 0 else recipeList.size} Recipes"
        })

        // Second step for "fav", "his" and "previous". The title becomes the fetched user's name
        // plus "'s". Then the values of that user's history or favourites map go back to the view
        // model, and the recipes arrive through the historyRecipe or favouriteRecipe observer. For
        // other tags this observer only sets the title.
        categoryViewModel.user.observe(viewLifecycleOwner, {user ->
            requireActivity().findViewById<Toolbar>(R.id.toolbar).title =
                "${user.name}'s"
            when(tag){
                "his", "previous" -> categoryViewModel.getHistoryRecipeByUid(user.history.values.toList())
                "fav" -> categoryViewModel.getFavouriteRecipeByUid(user.favourites.values.toList())
            }
        })

        categoryViewModel.favouriteRecipe.observe(viewLifecycleOwner, {recipeList->
            recipeAdapter.setRecipe(recipeList)
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (recipeList.isEmpty()) 0 else recipeList.size} Recipes"
        })

        categoryViewModel.historyRecipe.observe(viewLifecycleOwner, {recipeList->
            recipeAdapter.setRecipe(recipeList)
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (recipeList.isEmpty()) 0 else recipeList.size} Recipes"
        })

        categoryViewModel.newRecipe.observe(viewLifecycleOwner, {recipeList->
            recipeAdapter.setRecipe(recipeList)
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (recipeList.isEmpty()) 0 else recipeList.size} Recipes"
        })

        categoryViewModel.topRecipe.observe(viewLifecycleOwner, {recipeList->
            recipeAdapter.setRecipe(recipeList)
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (recipeList.isEmpty()) 0 else recipeList.size} Recipes"
        })

        categoryViewModel.recommendedRecipe.observe(viewLifecycleOwner, {recipeList->
            recipeAdapter.setRecipe(recipeList)
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (recipeList.isEmpty()) 0 else recipeList.size} Recipes"
        })

        categoryViewModel.quickRecipe.observe(viewLifecycleOwner, { recipeList ->
            recipeAdapter.setRecipe(recipeList)
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (recipeList.isEmpty()) 0 else recipeList.size} Recipes"
        })

        // Routes the adapter's taps to onItemClicked and long presses to onItemLongClicked.
        recipeAdapter.setOnItemClickListener(this)
        recipeAdapter.setOnItemLongClickListener(this)

        // The adapter and grid layout are attached only after every observer has been registered.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = recipeAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

    }

    /**
     * Reuses the recipe item menu with the settings, share and bookmark entries removed, so only
     * the remaining items appear here.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recipe_item_menu, menu)
        menu.removeItem(R.id.action_settings)
        menu.removeItem(R.id.action_share)
        menu.removeItem(R.id.action_bookmark)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Records a history entry and a view for the signed-in user, then navigates to the recipe
     * screen with the id under "recipeId".
     */
    override fun onItemClicked(view: View, position: Int, recipe: Recipe) {
        categoryViewModel.setHistory(currentUid,recipe.id)
        categoryViewModel.setTotalView(currentUid, recipe.id)
        findNavController().navigate(
            R.id.action_nav_recipe_category_to_nav_recipe_item,
            bundleOf("recipeId" to recipe.id)
        )
    }

    override fun onItemLongClicked(view: View, position: Int, recipe: Recipe) {
        showMessage(recipe)
    }

    /**
     * Builds a new bottom sheet for each long press. It fills the sheet from the recipe and wires
     * two actions, open and favourite toggle, both of which dismiss the sheet first.
     */
    private fun showMessage(recipe: Recipe) {

        // Captured by the favourite click listener, so the toggle follows what favouriteList held
        // when the sheet was opened.
        var isFavValue : Boolean
        val logSheet = DialogSheet(context)
        logSheet.setView(R.layout.item_recipe_log_click)
        val logView = logSheet.inflatedView

        val btn = logView.findViewById<MaterialButton>(R.id.btn)
        val lytFavBtn = logView.findViewById<LinearLayout>(R.id.lytFavBtn)

        val txtFollowing: TextView = logView.findViewById(R.id.txtFollowing)
        val txtRecipeCount: TextView = logView.findViewById(R.id.txtRecipeCount)
        val txtRecipeName: TextView = logView.findViewById(R.id.txtRecipeName)
        val txtRecipeAbout: TextView = logView.findViewById(R.id.txtRecipeAbout)
        val txtFav : TextView = logView.findViewById(R.id.txtFav)

        val imgRecipe: ImageView = logView.findViewById(R.id.imgRecipe)
        val imgFav : ImageView = logView.findViewById(R.id.imgFav)

        Glide.with(imgRecipe.context)
            .load(recipe.imageURL)
            .apply(requestOption)
            .into(imgRecipe)

        txtRecipeName.text = recipe.title.capitalize()
        // The text comes from whatever getRatingScore returns for the values of the recipe's
        // rating map.
        txtRecipeCount.text = getRatingScore(recipe.rating.values)
        // prepTime is a number of minutes, so 15 is shown as "15 min".
        txtFollowing.text = "${recipe.prepTime} min"
        txtRecipeAbout.text = recipe.description

        // Example: with favouriteList ["a", "b"] and recipe id "b" this is true, so the label
        // offers removal and shows the filled bookmark icon.
        isFavValue = favouriteList.orEmpty().contains(recipe.id)
        if(isFavValue){
            txtFav.text = "Remove recipe from favourite list"
            imgFav.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.ic_baseline_bookmark_24))
        }
        else{
            txtFav.text = "Add recipe to favourite list"
            imgFav.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.ic_outline_bookmark_border_24))
        }

        // Repeats the steps of onItemClicked, history, view count and then navigation, after
        // closing the sheet.
        btn.setOnClickListener {
            logSheet.dismiss()
            categoryViewModel.setHistory(currentUid,recipe.id)
            categoryViewModel.setTotalView(currentUid,recipe.id)
            this.findNavController().navigate(
                R.id.action_nav_recipe_category_to_nav_recipe_item,
                bundleOf("recipeId" to recipe.id)
            )
        }

        // Uses isFavValue to choose between removeFavourite and setFavourite for the signed-in
        // user. It then swaps the label and icon to the opposite state; the sheet has already been
        // dismissed by then.
        lytFavBtn.setOnClickListener {
            logSheet.dismiss()
            when{
                isFavValue ->{
                    categoryViewModel.removeFavourite(currentUid,recipe.id)
                    txtFav.text = "Add recipe to favourite list"
                    imgFav.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.ic_outline_bookmark_border_24))
                }
                else ->{
                    categoryViewModel.setFavourite(currentUid,recipe.id)
                    txtFav.text = "Remove recipe from favourite list"
                    imgFav.setImageDrawable(AppCompatResources.getDrawable(requireContext(),R.drawable.ic_baseline_bookmark_24))
                }

            }

        }

        logSheet.show()

    }

    /**
     * Factory and log tag shared by every instance.
     */
    companion object {

        fun newInstance() = CategoryFragment()
        /**
         * Simple class name used as the tag for the Log.e call in onViewCreated.
         */
        private val TAG = CategoryFragment::class.simpleName.toString()

    }
}
