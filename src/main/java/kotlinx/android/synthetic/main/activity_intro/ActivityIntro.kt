// Stands in for the synthetic view accessors that the Kotlin Android Extensions plugin would
// generate for layout activity_intro (Activity receiver),
// one findViewById property for each name the app uses.
package kotlinx.android.synthetic.main.activity_intro

import android.app.Activity
import androidx.viewpager2.widget.ViewPager2
import com.evdavik.recipe.R
import com.google.android.material.button.MaterialButton
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

/**
 * Each read runs findViewById again; before setContentView, or with an id absent from the layout,
 * the non-null type makes the read throw.
 */
val Activity.viewPager: ViewPager2 get() = findViewById(R.id.viewPager)
val Activity.worm_dots_indicator: WormDotsIndicator get() = findViewById(R.id.worm_dots_indicator)
val Activity.btnSkip: MaterialButton get() = findViewById(R.id.btnSkip)
val Activity.btnNext: MaterialButton get() = findViewById(R.id.btnNext)
