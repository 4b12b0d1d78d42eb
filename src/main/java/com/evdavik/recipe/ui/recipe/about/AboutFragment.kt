/*
 * Fills the about screen in two stages. onViewCreated asks the view model for the recipe named by
 * the "recipeId" argument. The recipe observer fills the header, ingredients and steps, then
 * requests the author by the recipe's uid, and the user observer fills the author row. Both
 * observers are bound to the view lifecycle, so they stop when the view is destroyed. Views are
 * looked up through requireView each time data arrives.
 */
package com.evdavik.recipe.ui.recipe.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User
import com.evdavik.recipe.util.adapter.IngredientsAdapter
import com.evdavik.recipe.util.adapter.StepsAdapter

/**
 * Shows the whole description of the recipe given by the "recipeId" argument, with its author,
 * ingredients and steps.
 */
class AboutFragment : Fragment() {

    companion object {
        /**
         * Creates the fragment without arguments, so "recipeId" is null unless the caller sets
         * arguments.
         */
        fun newInstance() = AboutFragment()
    }

    private lateinit var aboutViewModel: AboutViewModel

    /**
     * Used for the recipe image: the placeholder shows while loading and on error. The picture is
     * center-cropped first and then given 20 px rounded corners, so the corners fall on the
     * cropped image.
     */
    private val requestOption = RequestOptions()
        .error(R.drawable.image_placeholder)
        .placeholder(R.drawable.image_placeholder)
        .transform(CenterCrop(), RoundedCorners(20))

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so it survives configuration changes but is not shared with the
        // activity.
        aboutViewModel = ViewModelProviders.of(this).get(AboutViewModel::class.java)

        // Runs on every view creation, so coming back to this fragment asks for the recipe again.
        // A missing argument passes null.
        aboutViewModel.getRecipeById(arguments?.getString("recipeId"))
        // Each new recipe value rebinds the whole screen and asks for its author again.
        aboutViewModel.recipe.observe(viewLifecycleOwner, Observer { recipe ->
            initializeView(recipe)
            // The author is looked up once the recipe tells who wrote it.
            aboutViewModel.getUserById(recipe.uid)
        })
        aboutViewModel.user.observe(viewLifecycleOwner, Observer { user ->
            initializeAuthor(user)
        })
    }

    private fun initializeView(recipe: Recipe) {
        // capitalize upper-cases only the first character: "pasta bake" becomes "Pasta bake". The
        // toolbar and the name view show the same text.
        val title = recipe.title.capitalize()
        // The toolbar belongs to the activity layout; the safe call skips it when none is found.
        requireActivity().findViewById<Toolbar>(R.id.toolbar)?.title = title
        requireActivity().findViewById<Toolbar>(R.id.toolbar)?.subtitle = "About recipe"

        val imgRecipe = requireView().findViewById<ImageView>(R.id.imgRecipe)
        Glide.with(imgRecipe.context)
            .load(recipe.imageURL)
            .apply(requestOption)
            .into(imgRecipe)
        requireView().findViewById<TextView>(R.id.txtRecipeName).text = title
        // For example, 4 servings shows "4 Person".
        requireView().findViewById<TextView>(R.id.txtServings).text = "${recipe.servings} Person"
        requireView().findViewById<TextView>(R.id.txtPrepTime).text = "${recipe.prepTime} min"
        requireView().findViewById<TextView>(R.id.txtAbout).text = recipe.description

        val adapterIngredients = IngredientsAdapter(requireContext())
        val rvIngredients = requireView().findViewById<RecyclerView>(R.id.rvIngredients)
        rvIngredients.layoutManager = LinearLayoutManager(rvIngredients.context)
        rvIngredients.adapter = adapterIngredients
        // Hands the adapter a new ArrayList holding the ingredients.
        adapterIngredients.setIngredients(ArrayList(recipe.ingredients))

        // StepFragment stores each step's position in the recipe as its id.
        val adapterSteps = StepsAdapter(requireContext())
        val rvStep = requireView().findViewById<RecyclerView>(R.id.rvStep)
        rvStep.layoutManager = LinearLayoutManager(rvStep.context)
        rvStep.adapter = adapterSteps
        // Map values carry no step order, so they are sorted by id read as an integer: "2" comes
        // before "10", which string order would reverse. Ids that are not numbers give null, and
        // sortedBy puts those first.
        adapterSteps.setSteps(ArrayList(recipe.step.values.sortedBy { it.id.toIntOrNull() }))
    }

    private fun initializeAuthor(user: User) {
        val imgUser = requireView().findViewById<ImageView>(R.id.imgUser)
        // The avatar drawable shows while loading and on error, and the photo is cropped to a
        // circle.
        Glide.with(imgUser.context)
            .load(user.imageUrl)
            .placeholder(R.drawable.avatar)
            .error(R.drawable.avatar)
            .apply(RequestOptions.circleCropTransform())
            .into(imgUser)
        // For example, a user named Ana shows "by Ana".
        requireView().findViewById<TextView>(R.id.txtAddress).text = "by ${user.name}"
    }
}
