/*
 * Shows recipe tags in two lists, a horizontal strip of top tags and a vertical list of all tags,
 * and loads a native ad each time the fragment resumes. onViewCreated gives each RecyclerView its
 * own TagAdapter, with this fragment as the click listener for both. It then observes the view
 * model's two LiveData lists and passes each one to its adapter. Tapping a tag in either list
 * navigates to the recipe category screen and passes the tag under the key "tag".
 */
package com.evdavik.recipe.ui.home.category

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.R
import com.evdavik.recipe.util.adapter.TagAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.NativeExpressAdView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions

class CategoryFragment : Fragment(),TagAdapter.OnItemClickListener {
    companion object {
        fun newInstance() = CategoryFragment()
        /**
         * simpleName is nullable, so toString() always yields a non-null log tag.
         */
        private val TAG = CategoryFragment::class.simpleName.toString()
    }

    private lateinit var categoryViewModel: CategoryViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.category_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment, so it outlives configuration changes while
        // the fragment exists.
        categoryViewModel = ViewModelProviders.of(this).get(CategoryViewModel::class.java)

        val rvTopCategory = view.findViewById<RecyclerView>(R.id.rvTopCategory)
        // Both adapters share one class and differ only in the item layout they inflate.
        val topTagAdapter = TagAdapter(requireContext(), R.layout.item_category_vertical)
        topTagAdapter.setOnItemClickListener(this)
        rvTopCategory.adapter = topTagAdapter
        rvTopCategory.layoutManager = LinearLayoutManager(rvTopCategory.context, LinearLayoutManager.HORIZONTAL, false)

        val rvAllCategory = view.findViewById<RecyclerView>(R.id.rvAllCategory)
        val tagAdapter = TagAdapter(requireContext(), R.layout.item_category_horizontal)
        tagAdapter.setOnItemClickListener(this)
        rvAllCategory.adapter = tagAdapter
        rvAllCategory.layoutManager = LinearLayoutManager(rvAllCategory.context)

        // Observing with viewLifecycleOwner ties each subscription to the view's lifetime, so
        // recreating the view does not stack duplicate observers.
        categoryViewModel.allTagList.observe(
            viewLifecycleOwner,
            Observer<List<String>> { tagList -> tagAdapter.setTagList(tagList) })


        categoryViewModel.topTagList.observe(
            viewLifecycleOwner,
            Observer<List<String>> { tagList -> topTagAdapter.setTagList(tagList) })
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so a new ad request is made each time the fragment returns to
        // the foreground.
        ads()
    }

    private fun ads() {
        // Video options are set before the ad request, so any video ad starts muted.
        requireView().findViewById<NativeExpressAdView>(R.id.mAdView).videoOptions = VideoOptions.Builder().setStartMuted(true).build()

        val videoController =requireView().findViewById<NativeExpressAdView>(R.id.mAdView).videoController
        videoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                Log.d(TAG, "Video playback is finished.")
                super.onVideoEnd()
            }
        })
       requireView().findViewById<NativeExpressAdView>(R.id.mAdView).adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The controller captured earlier is checked only once the ad has loaded, because
                // video content is known only then.
                if (videoController.hasVideoContent()) {
                    Log.d(TAG, "Received an ad that contains a video asset.")
                } else {
                    Log.d(TAG, "Received an ad that does not contain a video asset.")
                }
            }
        }
        // The request is sent last, after the options, video callbacks and listener are in place.
        requireView().findViewById<NativeExpressAdView>(R.id.mAdView).loadAd(AdRequest.Builder().build())
    }

    override fun onItemClicked(view: View, position: Int, tag: String) {
        // The tag string becomes the destination's "tag" argument.
        findNavController().navigate(R.id.action_nav_home_to_nav_recipe_category, bundleOf("tag" to tag))
    }
}
