/*
 * Shows the signed-in user's recipe history as a grid. It lets the user open a recipe, add or
 * remove it as a favourite, or clear the whole history. When the view is created it sends the
 * current uid to HistoryViewModel. When the user record arrives, the fragment titles the toolbar,
 * caches the favourite ids and hands the history ids back to the view model, whose recipe list
 * then fills the adapter. A tap, or the open button in the long-press sheet, records the view and
 * navigates with the recipe id, while the sheet reads the cached favourites to choose its toggle.
 */
package com.evdavik.recipe.ui.history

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

class HistoryFragment : Fragment(), RecipeAdapter.OnItemClickListener,
    RecipeAdapter.OnItemLongClickListener {
    private lateinit var historyViewModel: HistoryViewModel
    /**
     * Shared Glide options for the sheet image: a failed load shows the placeholder, and the image
     * is center-cropped before RoundedCorners rounds it with a 20 px radius, so the corners are
     * cut on the cropped bounds.
     */
    private val requestOption = RequestOptions()
        .error(R.drawable.image_placeholder)
        .transform(CenterCrop(), RoundedCorners(20))
    /**
     * Read from FirebaseAuth in onViewCreated and passed unchanged, possibly null, to the view
     * model calls.
     */
    private var currentUid: String? = null
    /**
     * Favourite recipe ids, refilled each time the user LiveData emits; showMessage reads it to
     * decide the favourite toggle.
     */
    private var favouriteList: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment, so Clear all would not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.history_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val gridLayoutManager = GridAutoLayoutManager(requireContext(), 128)
        // Every item takes a single span, so no cell is widened across columns.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        val adapter = RecipeAdapter(requireContext())
        historyViewModel = ViewModelProviders.of(this).get(HistoryViewModel::class.java)
        currentUid = FirebaseAuth.getInstance().currentUser?.uid
        // Setting the uid starts the chain: user emits, its observer requests the history recipes,
        // and historyRecipe then emits the list bound below.
        historyViewModel.getUserById(currentUid)
        historyViewModel.user.observe(viewLifecycleOwner, Observer { user ->
            requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "${user.name}'s"
            requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "recipe history"
            // Only the map values are used as ids; keys are dropped and the order is the map's
            // iteration order.
            favouriteList = user.favourites.values.toList()
            historyViewModel.getHistoryRecipeByUid(user.history.values.toList())
        })
        historyViewModel.historyRecipe.observe(viewLifecycleOwner, Observer {
            adapter.setRecipe(it)
            // Shows the list size, e.g. three recipes give "3 Recipes" and an empty list "0
            // Recipes".
            requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                "${if (it.isEmpty()) {
                    0
                } else {
                    it.size
                }} Recipes"
        })
        adapter.setOnItemClickListener(this)
        adapter.setOnItemLongClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            gridLayoutManager
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops the settings entry contributed elsewhere to this menu and adds Clear all under the
        // id that onOptionsItemSelected checks.
        menu.removeItem(R.id.action_settings)
        menu.add(0, R.id.action_clear_history, 0, "Clear all")
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_clear_history) {
            Log.e(TAG, "Removed history")
            historyViewModel.removeAllHistory(currentUid)
        }
        // The super result is returned even for Clear all, so the item is not reported as handled
        // here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Records the recipe in the user's history and bumps its view count before navigating, passing
     * the id under recipeId for the destination.
     */
    override fun onItemClicked(view: View, position: Int, recipe: Recipe) {
        historyViewModel.setHistory(currentUid, recipe.id)
        historyViewModel.setTotalView(currentUid, recipe.id)
        findNavController().navigate(
            R.id.action_nav_history_to_nav_item_recipe,
            bundleOf(
                "recipeId" to recipe.id
            )
        )
    }

    override fun onItemLongClicked(view: View, position: Int, recipe: Recipe) {
        showMessage(recipe)
    }

    /**
     * Builds a bottom dialog sheet from item_recipe_log_click, fills it with the recipe's image,
     * name, rating, prep time and description, and wires the open and favourite buttons.
     */
    private fun showMessage(recipe: Recipe) {
        val dialogSheet = DialogSheet(context)
        dialogSheet.setView(R.layout.item_recipe_log_click)
        val button = dialogSheet.inflatedView.findViewById<MaterialButton>(R.id.btn)
        val lytFavBtn = dialogSheet.inflatedView.findViewById<LinearLayout>(R.id.lytFavBtn)
        val txtRecipeTime = dialogSheet.inflatedView.findViewById<TextView>(R.id.txtFollowing)
        val txtRecipeCount = dialogSheet.inflatedView.findViewById<TextView>(R.id.txtRecipeCount)
        val txtRecipeName = dialogSheet.inflatedView.findViewById<TextView>(R.id.txtRecipeName)
        val txtRecipeAbout = dialogSheet.inflatedView.findViewById<TextView>(R.id.txtRecipeAbout)
        val txtFav = dialogSheet.inflatedView.findViewById<TextView>(R.id.txtFav)
        val imgRecipe = dialogSheet.inflatedView.findViewById<ImageView>(R.id.imgRecipe)
        val imgFav = dialogSheet.inflatedView.findViewById<ImageView>(R.id.imgFav)
        Glide.with(imgRecipe.context)
            .load(recipe.imageURL)
            .apply(requestOption)
            .into(imgRecipe)
        txtRecipeName.text = recipe.title.capitalize()
        // getRatingScore reduces the rating map's values to the display string.
        txtRecipeCount.text = getRatingScore(recipe.rating.values)
        txtRecipeTime.text = "${recipe.prepTime} min"
        txtRecipeAbout.text = recipe.description
        // Computed once when the sheet opens; both the initial label and icon and the toggle
        // action below use this value.
        val isFav = favouriteList!!.contains(recipe.id)
        if (isFav) {
            txtFav.text = "Remove recipe from favourite list"
            imgFav.setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_baseline_bookmark_24
                )
            )
        } else {
            txtFav.text = "Add recipe to favourite list"
            imgFav.setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_outline_bookmark_border_24
                )
            )
        }
        // Mirrors onItemClicked: dismiss, record history and view count, then navigate to the
        // recipe.
        button.setOnClickListener {
            dialogSheet.dismiss()
            historyViewModel.setHistory(currentUid, recipe.id)
            historyViewModel.setTotalView(currentUid, recipe.id)
            findNavController().navigate(
                R.id.action_nav_history_to_nav_item_recipe,
                bundleOf(
                    "recipeId" to recipe.id
                )
            )
        }
        // Toggles from isFav as it was when the sheet opened; the next sheet rereads
        // favouriteList, which changes only when the user LiveData emits again.
        lytFavBtn.setOnClickListener {
            dialogSheet.dismiss()
            if (isFav) {
                historyViewModel.removeFavourite(currentUid, recipe.id)
                txtFav.text = "Add recipe to favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_outline_bookmark_border_24
                    )
                )
            } else {
                historyViewModel.setFavourite(currentUid, recipe.id)
                txtFav.text = "Remove recipe from favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_baseline_bookmark_24
                    )
                )
            }
        }
        dialogSheet.show()
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = HistoryFragment::class.simpleName.toString()

        fun newInstance() = HistoryFragment()
    }
}
