/*
 * Hosts three child pages in a ViewPager2 and links them to a TabLayout. onCreateView inflates the
 * layout. onViewCreated then registers the pages with their titles in a fixed order, gives the
 * adapter to the pager, and lets TabLayoutMediator label each tab from the same adapter by
 * position, so tab order matches page order.
 */
package com.evdavik.recipe.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.evdavik.recipe.R
import com.evdavik.recipe.ui.home.category.CategoryFragment
import com.evdavik.recipe.ui.home.main.MainFragment
import com.evdavik.recipe.ui.home.topChart.TopChartFragment
import com.evdavik.recipe.util.adapter.ViewPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class HomeFragment : Fragment() {

    companion object {
        fun newInstance() = HomeFragment()
    }

    private lateinit var viewModel: HomeViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = ViewPagerAdapter(this)
        adapter.addFragment("For you", MainFragment.newInstance())
        adapter.addFragment("Categories", CategoryFragment.newInstance())
        adapter.addFragment("Top chart", TopChartFragment.newInstance())
        val viewPager = view.findViewById<ViewPager2>(R.id.pager)
        viewPager.adapter = adapter
        // Swiping between pages is turned off, so the user changes page by tapping a tab.
        viewPager.isUserInputEnabled = false
        val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        // attach() needs the pager to already have its adapter. It creates one tab per adapter
        // item and calls onConfigureTab for each position, so position 1 gets the title
        // "Categories".
        TabLayoutMediator(tabLayout, viewPager,object :TabLayoutMediator.TabConfigurationStrategy{
            override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                tab.text = adapter.getItemTitle(position)
            }
        }).attach()
        // A transparent ripple removes the touch highlight on tabs.
        tabLayout.setTabRippleColorResource(android.R.color.transparent)
    }

}
