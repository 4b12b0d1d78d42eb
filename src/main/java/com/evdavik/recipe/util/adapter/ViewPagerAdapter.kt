package com.evdavik.recipe.util.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pages are shown in the order they are added; each keeps the title its tab shows.
 */
class ViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private val fragmentList: MutableList<Fragment> = mutableListOf()
    private val titleList: MutableList<String> = mutableListOf()

    /**
     * Title and fragment are added together, so one position indexes both lists.
     */
    fun addFragment(title: String, fragment: Fragment) {
        titleList.add(title)
        fragmentList.add(fragment)
    }

    fun getItemTitle(position: Int): String = titleList[position]

    override fun getItemCount(): Int = fragmentList.size

    /**
     * Hands back the stored instance, never a new one.
     */
    override fun createFragment(position: Int): Fragment = fragmentList[position]
}
