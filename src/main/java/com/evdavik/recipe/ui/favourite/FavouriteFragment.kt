/*
 * Shows the signed-in user's favourite recipes in a grid and lets the user open a recipe, toggle a
 * favourite or clear them all. Data moves in a chain: onViewCreated hands the Firebase uid to the
 * view model, the user observer stores the favourites' values in favouriteList and requests those
 * recipes, and the recipe observer fills the adapter and the count text. A click records history
 * and a view count before navigating to the recipe screen. A long press opens a dialog whose
 * favourite state is read from favouriteList, and the options menu replaces the settings item with
 * a clear-all action.
 */
package com.evdavik.recipe.ui.favourite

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
import com.evdavik.recipe.util.adapter.RecipeAdapter.OnItemClickListener
import com.evdavik.recipe.util.adapter.RecipeAdapter.OnItemLongClickListener
import com.evdavik.recipe.util.layoutManager.GridAutoLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.marcoscg.dialogsheet.DialogSheet

class FavouriteFragment : Fragment(), OnItemClickListener, OnItemLongClickListener {

    private lateinit var favouriteViewModel: FavouriteViewModel
    /**
     * Null when no Firebase user is signed in, and passed as is to every view model call below.
     */
    private var currentUid: String? = null
    /**
     * Set only by the user observer; showMessage reads it with !!, relying on the adapter
     * receiving recipes only after that observer has stored this list.
     */
    private var favouriteList: List<String>? = null
    /**
     * Shared by every dialog image load: on error it shows image_placeholder, otherwise it
     * centre-crops the image and rounds its corners with a 20 pixel radius.
     */
    private val requestOption: RequestOptions = RequestOptions()
        .error(R.drawable.image_placeholder)
        .transform(CenterCrop(), RoundedCorners(20))

    companion object {
        private val TAG = FavouriteFragment::class.simpleName.toString()

        fun newInstance() = FavouriteFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called and the Clear all item appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.favourite_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManagerGrid = GridAutoLayoutManager(requireContext(), 128)
        // Every position takes one span, so each recipe fills a single grid cell.
        layoutManagerGrid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }
        val adapter = RecipeAdapter(requireContext())

        favouriteViewModel = ViewModelProviders.of(this).get(FavouriteViewModel::class.java)
        currentUid = FirebaseAuth.getInstance().currentUser?.uid

        // Starts the chain: setting the uid makes the view model fetch the user, and the user
        // observer then triggers the recipe fetch.
        favouriteViewModel.getUserById(currentUid)
        favouriteViewModel.user.observe(viewLifecycleOwner, Observer {
            requireActivity().findViewById<Toolbar>(R.id.toolbar).title = "${it.name}'s"
            requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "favourite recipes"
            // Takes the values of the user's favourites map, not its keys; showMessage compares
            // these values with recipe ids.
            favouriteList = it.favourites.values.toList()
            favouriteViewModel.getFavouriteRecipeByUid(favouriteList!!)
        })
        favouriteViewModel.favouriteRecipe.observe(viewLifecycleOwner, Observer {
            // Both branches hand the list to the adapter, so an emptied list also clears the grid;
            // only the count text differs, for example 3 recipes give "3 Recipes".
            if (it.isNotEmpty()) {
                adapter.setRecipe(it)
                requireView().findViewById<TextView>(R.id.txtRecipeCount).text = "${it.size} Recipes"
            } else {
                requireView().findViewById<TextView>(R.id.txtRecipeCount).text = "0 Recipes"
                adapter.setRecipe(it)
            }
        })
        adapter.setOnItemClickListener(this)
        adapter.setOnItemLongClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManagerGrid

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops the settings entry added to this menu elsewhere and puts the clear action in its
        // place.
        menu.removeItem(R.id.action_settings)
        menu.add(0, R.id.action_clear_favourite, 0, "Clear all")
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_clear_favourite) {
            Log.e(TAG, "Removed favourite list")
            // Removes every favourite of the current user; the event is still passed on to super
            // afterwards.
            favouriteViewModel.removeAllFavourite(currentUid)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onItemClicked(view: View, position: Int, recipe: Recipe) {
        // Both writes are issued before navigating, and the recipe id travels to the destination
        // under the recipeId key.
        favouriteViewModel.setHistory(currentUid, recipe.id)
        favouriteViewModel.setTotalView(currentUid, recipe.id)
        findNavController().navigate(R.id.action_nav_favourite_to_nav_item_recipe, bundleOf("recipeId" to recipe.id))
    }


    override fun onItemLongClicked(view: View, position: Int, recipe: Recipe) {
        showMessage(recipe)
    }

    private fun showMessage(recipe: Recipe) {
        // inflatedView is read only after setView, so the lookups below find the children of
        // item_recipe_log_click.
        val dialogSheet = DialogSheet(this.context)
        dialogSheet.setView(R.layout.item_recipe_log_click)

        val view = dialogSheet.inflatedView
        val btn = view.findViewById<MaterialButton>(R.id.btn)
        val layoutBtn = view.findViewById<LinearLayout>(R.id.lytFavBtn)

        val txtFollowing = view.findViewById<TextView>(R.id.txtFollowing)
        val txtRecipeCount = view.findViewById<TextView>(R.id.txtRecipeCount)
        val txtRecipeName = view.findViewById<TextView>(R.id.txtRecipeName)
        val txtRecipeAbout = view.findViewById<TextView>(R.id.txtRecipeAbout)
        val txtFav = view.findViewById<TextView>(R.id.txtFav)

        val imgRecipe = view.findViewById<ImageView>(R.id.imgRecipe)
        val imgFav = view.findViewById<ImageView>(R.id.imgFav)

        Glide.with(imgRecipe.context)
            .load(recipe.imageURL)
            .apply(requestOption)
            .into(imgRecipe)

        txtRecipeName.text = recipe.title.capitalize()
        // txtRecipeCount and txtFollowing are reused in this dialog for the rating score and the
        // preparation time.
        txtRecipeCount.text = getRatingScore(recipe.rating.values)
        txtFollowing.text = "${recipe.prepTime} min"
        txtRecipeAbout.text = recipe.description
        // Captured once when the dialog opens; both click handlers below act on this snapshot, not
        // on later changes to favouriteList.
        val isFavourite = favouriteList!!.contains(recipe.id)
        if (isFavourite) {
            txtFav.text = "Remove recipe from favourite list"
            imgFav.setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(), R.drawable.ic_baseline_bookmark_24
                )
            )
        } else {
            txtFav.text = "Add recipe to favourite list"
            imgFav.setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(), R.drawable.ic_outline_bookmark_border_24
                )
            )

        }
        // Behaves like a short click on the grid item: dismiss, record history and view count,
        // then open the recipe.
        btn.setOnClickListener {
            dialogSheet.dismiss()
            favouriteViewModel.setHistory(currentUid, recipe.id)
            favouriteViewModel.setTotalView(currentUid, recipe.id)

            findNavController().navigate(
                R.id.action_nav_favourite_to_nav_item_recipe,
                bundleOf("recipeId" to recipe.id)
            )
        }

        layoutBtn.setOnClickListener {
            dialogSheet.dismiss()
            // Toggles against the snapshot: a recipe that was a favourite is removed, and any
            // other recipe is added.
            if (isFavourite) {
                favouriteViewModel.removeFavourite(currentUid, recipe.id)
                txtFav.text = "Add recipe to favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(), R.drawable.ic_outline_bookmark_border_24
                    )
                )
            } else {
                favouriteViewModel.setFavourite(currentUid, recipe.id)
                txtFav.text = "Remove recipe from favourite list"
                imgFav.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(), R.drawable.ic_baseline_bookmark_24
                    )
                )
            }
        }
        dialogSheet.show()
    }

}
