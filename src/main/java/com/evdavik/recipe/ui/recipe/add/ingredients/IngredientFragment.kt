/*
 * Lets the user build an ingredient list for an existing recipe node, writes it to that recipe in
 * Firebase and then moves on to the steps screen. The adapter owns the editable rows, and the list
 * is saved in instance state and restored when the fragment is recreated. Choosing Next first runs
 * validateForm, which copies the adapter's list into the ingredient field and trims one trailing
 * blank row. Only then does postRecipe send that field, so the two must run in that order.
 */
package com.evdavik.recipe.ui.recipe.add.ingredients

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdavik.recipe.R
import com.evdavik.recipe.util.adapter.IngredientsAddAdapter
import com.evdavik.recipe.util.extension.hideKeyboard
import com.evdavik.recipe.util.extension.isInternetAvailable
import com.evdavik.recipe.util.extension.showMessage
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.FirebaseDatabase
import com.marcoscg.dialogsheet.DialogSheet

class IngredientFragment : Fragment() {

    companion object {
        private val TAG = IngredientFragment::class.java.simpleName
        fun newInstance() = IngredientFragment()
    }

    private lateinit var ingredientViewModel: IngredientViewModel

    private var ingredient = ArrayList<String>()

    private var adapterIngredient: IngredientsAddAdapter? = null

    private val mDatabase = FirebaseDatabase.getInstance()
    /**
     * All writes go under the "recipe" node, keyed by the recipeId passed in the arguments.
     */
    private val recipeDatabase = mDatabase.reference.child("recipe")

    private var recipeId: String? = null

    private lateinit var progressDialog: ProgressDialog

    override fun onSaveInstanceState(outState: Bundle) {
        if (adapterIngredient != null)
            // The adapter is only created in onViewCreated, so state saved before then stores no
            // list.
            outState.putStringArrayList("ingredientsList", adapterIngredient?.ingredients)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ingredient_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ingredientViewModel = ViewModelProviders.of(this)
            .get(IngredientViewModel::class.java)

        recipeId = arguments?.getString("recipeId")

        progressDialog = ProgressDialog(requireContext())
        progressDialog.setCancelable(false)

        //Recycler view
        view.findViewById<RecyclerView>(R.id.rvIngredients).apply {
            adapterIngredient = IngredientsAddAdapter(requireContext())
            adapter = adapterIngredient
            layoutManager = LinearLayoutManager(context)
        }

        // Restore the ingredient list after recreation, otherwise start with one empty row
        if (savedInstanceState != null) {
            savedInstanceState.getStringArrayList("ingredientsList")?.let {
                // If the key is missing, the adapter's list is not set here.
                adapterIngredient!!.ingredients = it
            }
        } else {
            // A fresh start gets one blank row for the user to fill in.
            adapterIngredient!!.ingredients = arrayListOf("")
        }

        requireView().findViewById<MaterialButton>(R.id.bntAddIngredients).setOnClickListener {
            adapterIngredient!!.addIngredients()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recipe_add_menu, menu)
        // Removes the settings and post items from the shared add-recipe menu for this step.
        menu.removeItem(R.id.action_settings)
        menu.removeItem(R.id.action_post)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_next -> {
                if (validateForm())
                    postRecipe()
                else
                    context?.showMessage("Warning", "Please fill all required details")
            }
            android.R.id.home -> showOnBackPressed()
        }

        // Returns true for every item, including ones not handled above, so the menu event is
        // always reported as consumed.
        return true
    }

    private fun postRecipe() {
        view?.hideKeyboard()

        progressDialog.setMessage("Connecting with sever...")
        progressDialog.show()

        // The connection check runs after the dialog is shown; when offline, the dialog is
        // dismissed right away.
        if (requireContext().isInternetAvailable()) {
            progressDialog.setMessage("Update recipe details...")

            // recipeId must have come in the arguments, or this throws.
            recipeDatabase.child(recipeId!!)
                .child("ingredients").setValue(ingredient).addOnSuccessListener {
                    if (progressDialog.isShowing)
                        progressDialog.dismiss()


                    // Passes the same recipeId on, so the steps screen writes under the same
                    // recipe node.
                    findNavController().navigate(
                        R.id.action_ingredientFragment_to_stepFragment,
                        bundleOf(
                            "recipeId" to recipeId
                        )
                    )

                }.addOnFailureListener {
                    if (progressDialog.isShowing)
                        progressDialog.dismiss()

                    // A failure with no message only dismisses the dialog and shows nothing.
                    it.message?.let {
                        context?.showMessage("Warning", it)
                    }

                }
        } else {
            progressDialog.dismiss()
            context?.showMessage("Warning", "Check your internet connection & try again")
        }
    }

    private fun showOnBackPressed() {
        DialogSheet(requireContext()).apply {
            setTitle("Warning")
            setMessage("Are you sure you want to cancel this process?")
            setColoredNavigationBar(true)
            setTitleTextSize(20)
            setCancelable(false)
            // The labels are swapped against the button roles: the positive "NO" just closes the
            // sheet.
            setPositiveButton("NO", true) {
                dismiss()
            }
            // "YES" abandons the flow by navigating to the home destination.
            setNegativeButton("YES", true) {
                findNavController().navigate(R.id.nav_home)
            }

            setButtonsColorRes(R.color.color_primary)
        }.show()
    }

    private fun validateForm(): Boolean {
        // Only the last row is checked, so blank rows earlier in the list pass.
        ingredient = adapterIngredient?.ingredients!!

        // Examples: ["salt", ""] drops the blank and passes; [""] fails; ["salt", "", ""] drops
        // one blank, still ends blank and fails.
        if (TextUtils.isEmpty(ingredient.last())) {
            if (ingredient.size > 1) {
                ingredient.removeAt(ingredient.lastIndex)

                if (TextUtils.isEmpty(ingredient.last()))
                    return false
            } else
                return false

        }

        return true
    }
}
