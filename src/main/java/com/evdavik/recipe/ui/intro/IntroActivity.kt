/*
 * Runs a three-slide onboarding pager and leaves for the login screen, either on skip or when next
 * is pressed on the final slide. The page-change callback sets isLastPage and relabels the
 * buttons, and the next button's click handler reads that flag.
 */
package com.evdavik.recipe.ui.intro

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.ui.login.LoginActivity
import com.evdavik.recipe.util.adapter.IntroAdapter
import com.evdavik.recipe.util.extension.hideSystemUI
import com.evdavik.recipe.util.extension.setVisible
import kotlinx.android.synthetic.main.activity_intro.*

class IntroActivity : AppCompatActivity() {

    // Slides appear in array order, so intro_slide_three is shown first.
    private lateinit var layouts: IntArray
    private lateinit var sPrefer: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private var isLastPage = false

    companion object {
        private val TAG: String = IntroActivity::class.java.simpleName
    }

    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        sPrefer = PreferenceManager.getDefaultSharedPreferences(this)
        // One editor is created here and reused by gotoLogin.
        editor = sPrefer.edit()

        layouts = intArrayOf(
            R.layout.intro_slide_three,
            R.layout.intro_slide_two,
            R.layout.intro_slide_one
        )

        viewPager.adapter = IntroAdapter(this, layouts)
        // pageChangeCallback is initialised when the activity is constructed, before onCreate
        // runs, so it is already set here.
        viewPager.registerOnPageChangeCallback(pageChangeCallback)
        worm_dots_indicator.setViewPager2(viewPager)

        btnSkip.setOnClickListener {
            gotoLogin()
        }

        btnNext.setOnClickListener {
            if (isLastPage) {
                gotoLogin()
            } else {
                // Smooth scroll by one page. The last page takes the other branch, so the index
                // never passes the final slide.
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
        }
    }

    // On the last slide the skip button is hidden and "next" finishes the intro
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // With three layouts, position 2 is the last slide.
            if (position == layouts.size - 1) {
                btnNext.text = "Got it"
                btnSkip.setVisible(false)
                isLastPage = true
            } else {
                btnNext.text = "Next"
                btnSkip.setVisible(true)
                isLastPage = false
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System UI is hidden again each time the window regains focus.
        if (hasFocus) window.hideSystemUI()
    }

    private fun gotoLogin() {
        // commit writes synchronously, so the flag is stored before login starts.
        editor.putBoolean(MainActivity.FIRST_TIME_RUN, true).commit()
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing keeps the intro off the back stack.
        finish()
    }
}
