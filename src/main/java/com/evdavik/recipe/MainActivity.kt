/*
 * Decides at launch where the user goes: with no signed-in, email-verified account it opens the
 * login or intro screen based on a first-run flag, and otherwise it asks MainViewModel for the
 * user's profile. It then builds a drawer layout whose NavController decides which of the floating
 * search bar, toolbar and speed-dial button are visible. Typed or spoken search text goes to
 * MainViewModel.getSearchResult, and the searchResult LiveData comes back as suggestions that open
 * a recipe when clicked. Back presses are intercepted to confirm leaving the home screen and the
 * recipe-editing screens.
 */
package com.evdavik.recipe

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.data.model.Suggestion
import com.evdavik.recipe.ui.intro.IntroActivity
import com.evdavik.recipe.ui.login.LoginActivity
import com.evdavik.recipe.util.REQ_CODE_SPEECH_INPUT
import com.evdavik.recipe.util.extension.hideKeyboard
import com.evdavik.recipe.util.extension.promptSpeechInput
import com.evdavik.recipe.util.extension.setVisible
import com.evdavik.recipe.util.helper.LocaleHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.marcoscg.dialogsheet.DialogSheet
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        private val TAG = MainActivity::class.java.simpleName
        /**
         * Read with a default of false: when true, a signed-out or unverified user is sent to
         * LoginActivity, otherwise to IntroActivity.
         */
        const val FIRST_TIME_RUN = "first_time_run"
        /**
         * Read with a default of true, so the exit dialog shows on back from home until the user
         * checks its box, which stores false.
         */
        private const val PREF_NEVER_ASK_AGAIN = "neverAskPref"
    }

    private lateinit var sPrefer: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var mAuth: FirebaseAuth
    private lateinit var userDatabase: DatabaseReference
    private lateinit var navController: NavController
    private lateinit var txtName: TextView
    private lateinit var imgUser: ImageView
    private lateinit var mainViewModel: MainViewModel

    override fun attachBaseContext(newBase: Context) {
        // LocaleHelper adjusts the base context first, and ViewPump then wraps that adjusted
        // context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)))
    }

    //Theme change
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // Copies every field from the base context's configuration, which carries the locale set
        // in attachBaseContext, and keeps only the requested uiMode, so a day/night change does
        // not reset the language.
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        //Initialize sPrefer
        sPrefer = PreferenceManager.getDefaultSharedPreferences(this)
        // A single editor kept for the activity's life; showExitMessage writes through it.
        editor = sPrefer.edit()

        //ViewModel
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        //init mGoogleSignIn
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        //mAuth instance
        mAuth = FirebaseAuth.getInstance()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        userDatabase = FirebaseDatabase.getInstance().reference.child("users")

        //Check whether user or null
        val currentUser = mAuth.currentUser
        // Example: a signed-in but unverified user with FIRST_TIME_RUN stored true is sent to
        // LoginActivity, and with it unset is sent to IntroActivity.
        if (currentUser != null) {
            //if user not verified
            if (!currentUser.isEmailVerified) {
                if (sPrefer.getBoolean(FIRST_TIME_RUN, false)) {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                } else {
                    startActivity(Intent(this, IntroActivity::class.java))
                    finish()
                }
            } else {
                // Only a verified user's profile is requested; it arrives through
                // mainViewModel.user, which is observed near the end of onCreate.
                mainViewModel.getUserById(currentUser.uid)
            }
        } else {
            //if user==null
            if (sPrefer.getBoolean(FIRST_TIME_RUN, false)) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            } else {
                startActivity(Intent(this, IntroActivity::class.java))
                finish()
            }
        }

        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // the DayNight theme.
        setTheme(R.style.MyTheme_DayNight)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        //nav header
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)

        // Nav Controller
        navController = findNavController(R.id.nav_host_fragment)

        //Search bar
        val searchView: FloatingSearchView = findViewById(R.id.floatingSearchView)
        //Drawer toggle on the search bar menu button
        searchView.attachNavigationDrawerToMenuButton(drawerLayout)

        //query change
        searchView.setOnQueryChangeListener { oldQuery, newQuery ->

            if (oldQuery != "" && newQuery == "") {
                // Suggestions are cleared only when text goes from non-empty to empty, e.g. "pa"
                // to "". Going from "" to "" still falls through to a search for the empty string.
                searchView.clearSuggestions()
                searchView.hideProgress()
            } else {
                //show search suggestion
                searchView.showProgress()
                // The query is lowercased before it reaches the view model, so "Pasta" and "pasta"
                // run the same search.
                mainViewModel.getSearchResult(newQuery.toLowerCase())
            }

        }

        searchView.setOnSearchListener(object : FloatingSearchView.OnSearchListener {
            // Pressing the search key does nothing; only a clicked suggestion leads anywhere.
            override fun onSearchAction(currentQuery: String?) {
            }

            override fun onSuggestionClicked(searchSuggestion: SearchSuggestion?) {
                // The cast holds because every item given to swapSuggestions in the searchResult
                // observer is built as a Suggestion.
                val suggestion = searchSuggestion as Suggestion
                // Clears the bar before leaving home, so the old query does not reappear on
                // return.
                searchView.setSearchText(null)
                navController.navigate(
                    R.id.action_nav_home_to_nav_item_recipe,
                    bundleOf("recipeId" to suggestion.recipeId)
                )
            }
        })

        //voice search click
        searchView.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_voice) {
                // The voice result comes back in onActivityResult with request code
                // REQ_CODE_SPEECH_INPUT, the one used by promptSpeechInput.
                promptSpeechInput(this, Locale.ENGLISH.language)
            }
        }

        // Ends the progress shown when the query changed and turns each result's title and id into
        // a Suggestion, replacing the whole list.
        mainViewModel.searchResult.observe(this, Observer {
            searchView.hideProgress()
            val list = mutableListOf<Suggestion>()
            for (i in it) {
                list.add(Suggestion(i.title, i.id))
            }
            searchView.swapSuggestions(list)
        })

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val topLevelDestinations = setOf(
            R.id.nav_home,
            R.id.nav_favourite,
            R.id.nav_history,
            R.id.nav_setting,
            R.id.nav_notification
        )

        // These destinations get the drawer icon instead of an Up arrow; the fallback listener
        // returning false leaves any unhandled Up to onSupportNavigateUp.
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setDrawerLayout(drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()

        //Navigation Ui
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        //FAB
        val fab: SpeedDialView = findViewById(R.id.fab)
        // Only one speed-dial action is registered, and it opens the recipe editor.
        fab.addActionItem(
            SpeedDialActionItem.Builder(R.id.fabRecipe, R.drawable.ic_recipe_add).create()
        )

        // Returning true marks the selection as handled; unknown ids return false.
        fab.setOnActionSelectedListener { actionItem ->
            when (actionItem.id) {
                R.id.fabRecipe -> {
                    navController.navigate(R.id.action_nav_home_to_detailFragment)
                    fab.close() // To close the Speed Dial with animation
                    true
                }
                else -> false
            }
        }

        //On screen change
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
                drawerLayout.closeDrawer(GravityCompat.START)

            // The search bar carries the drawer toggle, so home shows it with the FAB and hides
            // the toolbar; every other screen does the reverse and relies on the toolbar.
            if (destination.id != R.id.nav_home) {
                searchView.setVisible(false)
                toolbar.setVisible(true)
                fab.setVisible(false)
            } else {
                searchView.setVisible(true)
                toolbar.setVisible(false)
                fab.setVisible(true)
            }
        }

        // The profile name and image live in the first header view of the navigation drawer.
        val headerView = navView.getHeaderView(0)
        txtName = headerView.findViewById(R.id.txtName)
        imgUser = headerView.findViewById(R.id.imgUser)

        // Each new user value reloads the header: Glide loads a circle-cropped picture, and the
        // click listener is replaced so it opens the profile for that user's uid.
        mainViewModel.user.observe(this, Observer {

            Glide.with(imgUser.context)
                .load(it?.imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .into(imgUser)

            txtName.text = it?.name
            imgUser.setOnClickListener { _ ->
                navController.navigate(R.id.nav_user_profile, bundleOf("uid" to it.uid))
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate menu
        // This adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.opt_main_activity, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // With the drawer set in appBarConfiguration, navigateUp opens the drawer on a top-level
        // screen and goes back elsewhere; super handles it only when navigateUp returns false.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    //Speech result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQ_CODE_SPEECH_INPUT matches the voice prompt; results are used only on RESULT_OK with
        // data present.
        if (requestCode == REQ_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK && data != null) {
            // The recognizer returns its candidate transcriptions in EXTRA_RESULTS; the first
            // entry is put into the focused search bar.
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val searchView: FloatingSearchView = findViewById(R.id.floatingSearchView)
            searchView.setSearchFocused(true)
            searchView.setSearchText(result!![0])
        }
    }

    //Logout FireBase
    private fun logOut() {
        // Signs out of both Firebase and the Google client, then finishes so Back cannot return to
        // the signed-in screen.
        mAuth.signOut()
        mGoogleSignInClient.signOut()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * The MenuItem parameter is unused; it gives the method the signature a menu item's onClick
     * handler needs.
     */
    fun logOut(item: MenuItem) {
        logOut()
    }

    /**
     * Like openFacebook and shareApp, it takes an unused View so it can be a click handler.
     */
    fun openPlayStore(view: View) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName")
        )
        // A device with no app store has nothing to open the link
        try {
            // On a device with no app for market: links, the exception is swallowed and nothing
            // happens.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun openFacebook(view: View) {
        val facebookIntent = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                "fb://page/123456789012345"
            )
        )
        // The page is opened only if some installed app resolves the fb: link; otherwise the tap
        // does nothing.
        if (facebookIntent.resolveActivity(packageManager) != null) {
            startActivity(facebookIntent)
        }
    }

    /**
     * Sends a plain-text share with the store link built from this package name, without a
     * chooser.
     */
    fun shareApp(view: View) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Hey check out this app at: https://play.google.com/store/apps/details?id=" + this.packageName
        )
        shareIntent.type = "text/plain"
        startActivity(shareIntent)
    }

    // Hiding keyboard
    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard of whatever view has focus, so it does not stay up after leaving
        // the screen.
        currentFocus?.hideKeyboard()
    }

    //press back button
    override fun onBackPressed() {

        // Back first closes an open drawer; only when it is closed does the current destination
        // decide what happens.
        val mDrawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START)
        } else {
            when (navController.currentDestination?.id) {
                //Home fragment
                R.id.nav_home -> {
                    // Example: with the preference never written, the default true shows the exit
                    // dialog; after the box is checked it reads false and Back on home finishes at
                    // once.
                    if (sPrefer.getBoolean(PREF_NEVER_ASK_AGAIN, true)) {
                        showExitMessage()
                    } else {
                        finish()
                    }
                }

                //Ingredient fragment
                R.id.ingredientFragment -> {
                    // The ingredient, detail and step screens all show the same cancel
                    // confirmation instead of popping the back stack.
                    showOnBackPressed(
                        "Warning",
                        "Are you sure you want to cancel this process?"
                    )
                }

                //detail fragment
                R.id.detailFragment -> {
                    showOnBackPressed(
                        "Warning",
                        "Are you sure you want to cancel this process?"
                    )
                }

                //step fragment
                R.id.stepFragment -> {
                    showOnBackPressed(
                        "Warning",
                        "Are you sure you want to cancel this process?"
                    )
                }

                //other
                else -> super.onBackPressed()
            }
        }
    }

    //Show Exit message Dialog
    private fun showExitMessage() {
        val dialogSheet = DialogSheet(this)
        dialogSheet.setView(R.layout.item_onback_body)

        val view = dialogSheet.inflatedView

        //Id's
        val txtMsg: TextView = view.findViewById(R.id.msg)
        val chkBtn: CheckBox = view.findViewById(R.id.chkBox)
        val closeBtn: MaterialButton = view.findViewById(R.id.btnAction)

        txtMsg.linksClickable = true
        txtMsg.movementMethod = LinkMovementMethod.getInstance()

        // The box shows the inverse of the stored flag: a stored false means "don't ask again" and
        // appears checked.
        chkBtn.isChecked = !sPrefer.getBoolean(PREF_NEVER_ASK_AGAIN, true)

        closeBtn.setOnClickListener {
            // Saves the inverse of the box before finishing, so checking it stores false and skips
            // the dialog next time.
            editor.putBoolean(PREF_NEVER_ASK_AGAIN, !chkBtn.isChecked).apply()
            finish()
        }
        dialogSheet.show()
    }

    //onBack
    private fun showOnBackPressed(title: String, message: String) {
        // The sheet cannot be dismissed by tapping outside it: "NO" keeps the user on the current
        // screen, and "YES" discards the process by navigating to home.
        val mDialogSheet = DialogSheet(this)
        mDialogSheet
            .setTitle(title)
            .setMessage(message)
            .setColoredNavigationBar(true)
            .setTitleTextSize(20)
            .setCancelable(false)
            .setPositiveButton("NO", true) {
                mDialogSheet.dismiss()
            }.setNegativeButton("YES", true) {
                navController.navigate(R.id.nav_home)
            }.setButtonsColorRes(R.color.color_primary)
        mDialogSheet.show()
    }

}
