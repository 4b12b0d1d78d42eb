/*
 * Lists a recipe's reviews and lets the user filter them by star count with a chip group. It reads
 * recipeId and recipeTitle from the fragment arguments and titles the activity toolbar. It first
 * asks ReviewViewModel for "all" ratings, then observes its ratings to fill ReviewAdapter and the
 * count header. Each chip change requests a new filter, and the view model's switchMap keeps only
 * the latest filter's list flowing to the adapter.
 */
package com.evdavik.recipe.ui.user.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdavik.recipe.R
import com.evdavik.recipe.util.adapter.ReviewAdapter
import com.google.android.material.chip.ChipGroup

class ReviewFragment : Fragment() {

    private lateinit var reviewViewModel: ReviewViewModel

    companion object {

        private val TAG = ReviewFragment::class.simpleName.toString()
        fun newInstance() = ReviewFragment()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.review_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = ReviewAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .layoutManager = LinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.recyclerView).context)
        val args = arguments

        val recipeId = args?.getString("recipeId")

        requireActivity().findViewById<Toolbar>(R.id.toolbar).title = args?.getString("recipeTitle")
        requireActivity().findViewById<Toolbar>(R.id.toolbar).subtitle = "Rating and reviews"

        reviewViewModel = ViewModelProviders.of(this).get(ReviewViewModel::class.java)

        // The !! throws if the arguments or their "recipeId" key are missing. Past this line,
        // recipeId is smart-cast to non-null for the chip listener below.
        reviewViewModel.getRatingsByRecipeId(recipeId!!, "all")
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // the adapter and views are not touched after that.
        reviewViewModel.ratings.observe(viewLifecycleOwner, Observer { ratings ->

            adapter.setReviews(ratings)
            // Replaces the header text on each emission, for example three ratings show "3
            // reviews".
            requireView().findViewById<TextView>(R.id.txtTagTitle).text = "${ratings.count()} reviews"

        })

        // The chip is checked before the listener is attached, so this initial check does not send
        // a second "all" request.
        requireView().findViewById<ChipGroup>(R.id.chipGroup).check(R.id.chipAll)
        requireView().findViewById<TextView>(R.id.txtTagTitle).text = "All reviews"

        requireView().findViewById<ChipGroup>(R.id.chipGroup).setOnCheckedChangeListener { group, checkedId ->

            when(checkedId) {

                R.id.chip1 -> reviewViewModel.getRatingsByRecipeId(recipeId, "1")
                R.id.chip2 -> reviewViewModel.getRatingsByRecipeId(recipeId, "2")
                R.id.chip3 -> reviewViewModel.getRatingsByRecipeId(recipeId, "3")
                R.id.chip4 -> reviewViewModel.getRatingsByRecipeId(recipeId, "4")
                R.id.chip5 -> reviewViewModel.getRatingsByRecipeId(recipeId, "5")
                R.id.chipAll -> reviewViewModel.getRatingsByRecipeId(recipeId, "all")

            }

        }

    }
}
