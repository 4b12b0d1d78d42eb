package com.evdavik.recipe.ui.login

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.evdavik.recipe.R
import com.evdavik.recipe.util.helper.LocaleHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Hosts the login graph: sign in (start), sign up and forget password.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * The saved language is applied first and ViewPump wraps the result, so views inflate from the
     * localized context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
                ViewPumpContextWrapper.wrap(
                        LocaleHelper.onAttach(newBase)))
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // A null override is passed on untouched.
        overrideConfiguration?.let {
            val uiMode = it.uiMode
            // Keeps the locale of the base context and only the requested uiMode.
            it.setTo(baseContext.resources.configuration)
            it.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * Built in onCreate and read by onSupportNavigateUp, so it exists before Up can be pressed.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        // The three screens link to each other by destination id, so all of them are top level
        // and none shows an Up arrow.
        appBarConfiguration = AppBarConfiguration.Builder(R.id.nav_sign_in, R.id.nav_sign_up, R.id.nav_forget)
                .build()
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // With all three screens top level, this usually falls through to the activity's own Up
        // handling.
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp()
    }
}
