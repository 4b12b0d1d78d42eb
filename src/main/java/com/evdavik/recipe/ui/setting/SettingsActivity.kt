/*
 * Hosts the settings navigation graph under a toolbar action bar and a floating action button.
 * attachBaseContext wraps the base context, and applyOverrideConfiguration rebuilds any override
 * from that base configuration. onCreate ties the toolbar to the NavController, and a destination
 * listener decides whether the button shows. onSupportNavigateUp reads the lateinit
 * appBarConfiguration, so it relies on onCreate having run first.
 */
package com.evdavik.recipe.ui.setting

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.evdavik.recipe.R
import com.evdavik.recipe.util.extension.setVisible
import com.evdavik.recipe.util.helper.LocaleHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class SettingsActivity : AppCompatActivity() {

    /**
     * LocaleHelper.onAttach runs first, and the context it returns is what ViewPump wraps, so
     * ViewPump's wrapper is the outermost layer the activity gets.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
                ViewPumpContextWrapper.wrap(
                        LocaleHelper.onAttach(newBase)))
    }

    /**
     * The override is overwritten with the base resources' configuration, so only its uiMode
     * survives. For example, a night uiMode is kept while the locale and every other field match
     * the base context.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        overrideConfiguration?.let {
            val uiMode = it.uiMode
            it.setTo(baseContext.resources.configuration)
            it.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }


    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        // The builder gets no top-level destination ids, so every destination, including the start
        // one, shows the Up arrow.
        appBarConfiguration = AppBarConfiguration.Builder()
                .build()
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
        // The button is shown again on every change before the check, so a destination that hid it
        // never leaves it hidden for the next one.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            this@SettingsActivity.findViewById<FloatingActionButton>(R.id.fab).setVisible(true)
            if (destination.id == R.id.nav_feedback || destination.id == R.id.nav_web_view) {
                findViewById<FloatingActionButton>(R.id.fab).setVisible(false)
            }
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            navController.navigate(R.id.action_nav_setting_to_nav_notification)
        }
    }

    /**
     * At the root of the graph, navigateUp returns false, and the activity's default up handling
     * takes over.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp()
    }
}
