package com.evdavik.recipe.ui.home

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.ui.home.main.MainFragment
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() {
        Fixtures.reset()
        Fixtures.introSeen()
    }

    @Test
    fun explore() {
        Fixtures.signInVerified()
        Fixtures.addRecipe("pancakes", listOf("breakfast"))
        Fixtures.addRecipe("beef stew", listOf("dinner"))
        val activity = Fixtures.launch(MainActivity::class.java).get()
        val home = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        println("home=$home children=${home.childFragmentManager.fragments}")
        val main = home.childFragmentManager.fragments.first { it is MainFragment }
        val rv = main.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        println("rv size ${rv.width}x${rv.height} children=${rv.childCount} items=${rv.adapter?.itemCount}")
        for (i in 0 until rv.childCount) dump(rv.getChildAt(i), "  ")
        rv.scrollToPosition(6)
        Fixtures.idle()
        println("after scroll children=${rv.childCount} holder6=${rv.findViewHolderForAdapterPosition(6)}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        println("after idleFor holder6=${rv.findViewHolderForAdapterPosition(6)}")
        for (i in 0 until rv.childCount) dump(rv.getChildAt(i), "  ")
    }

    private fun dump(v: View, indent: String) {
        if (v is TextView) println("$indent${v.javaClass.simpleName} '${v.text}'")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), indent + " ")
    }
}
