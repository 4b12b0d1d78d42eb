/*
 * Tests the add-recipe flow of MainActivity under Robolectric: the details, ingredients and steps
 * screens, their checks, their leave prompts and what ends up in the Firebase database. A test
 * usually calls online, which gives the default network internet capability, before start, which
 * launches the activity into the shared activity field. Every other helper reads that field, so
 * start or fillRows must run before them. Taps go through menu and performClick followed by
 * Fixtures.idle. pickImage answers the gallery request with a generated PNG. dialogText and button
 * read the latest dialog by walking its view tree, and stored reads back the database paths the
 * screens write.
 */
package com.evdavik.recipe.ui.recipe.add

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.view.menu.ContextMenuBuilder
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.Fixtures.stored
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseUser
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddRecipeTest {

    /**
     * Set in setUp; its uid is compared with the uid stored on the new recipe.
     */
    private lateinit var me: FirebaseUser
    /**
     * Assigned only by start, so a helper that touches it before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Fixtures.reset()
        me = Fixtures.signInVerified("Ann Cook")
        Fixtures.introSeen()
    }

    @Test
    fun addsRecipeFromHomeThroughDetailsIngredientsAndSteps() {
        // The capability is set before the activity is launched, so the app's network check passes
        // when Next or Post is pressed.
        online()
        // Seeds an existing "Soup" tag so the test can check that "soup" in lower case is not
        // added to the tag list again.
        RecipeFirebaseRepository().addTags(listOf("Soup"), arrayListOf())
        start()
        val fab = activity.findViewById<SpeedDialView>(R.id.fab)
        // The speed dial is expanded first so that its recipe item can be clicked.
        fab.open()
        fab.findViewById<FabWithLabelView>(R.id.fabRecipe).fab.performClick()
        Fixtures.idle()
        assertEquals(R.id.detailFragment, destination())

        val detail = screen()
        // The trailing space ends the last tag, which is how both "soup" and "vegan" become tags.
        fillDetails(detail, "Lentil Soup", "Warm and thick", "25", "4", "soup vegan ")
        pickImage(Activity.RESULT_OK)
        // A picked picture hides the placeholder image.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.imgRecipePlaceholder).visibility)
        menu(R.id.action_next)
        assertEquals(R.id.ingredientFragment, destination())

        val ingredients = screen().findViewById<RecyclerView>(R.id.rvIngredients)
        row(ingredients, 0).findViewById<EditText>(R.id.edtIngredients).setText("1 cup lentils")
        // Idle after the add tap so that row 1 is bound before text is typed into it.
        screen().findViewById<View>(R.id.bntAddIngredients).performClick()
        Fixtures.idle()
        row(ingredients, 1).findViewById<EditText>(R.id.edtIngredients).setText("1 onion")
        menu(R.id.action_next)
        assertEquals(R.id.stepFragment, destination())

        row(screen().findViewById(R.id.rvStep), 0).findViewById<EditText>(R.id.edtStep)
            .setText("Simmer for 25 minutes")
        // Post on the steps screen saves the recipe and shows the completion dialog; OK returns to
        // home.
        menu(R.id.action_post)
        assertTrue(dialogText().contains("Upload Complete"))
        button("OK").performClick()
        Fixtures.idle()
        assertEquals(R.id.nav_home, destination())

        // single() fails if the database holds no recipe or more than one.
        val saved = stored("recipe").children.single().getValue(Recipe::class.java)!!
        // The title is stored in lower case: "Lentil Soup" becomes "lentil soup".
        assertEquals("lentil soup", saved.title)
        assertEquals("Warm and thick", saved.description)
        assertEquals(25, saved.prepTime)
        assertEquals(4, saved.servings)
        assertEquals(listOf("soup", "vegan"), saved.tags)
        assertEquals(me.uid, saved.uid)
        assertFalse(saved.eligible)
        assertEquals(listOf("1 cup lentils", "1 onion"), saved.ingredients)
        val step = saved.step.values.single()
        // The step's id is its row position, "0" for the first row.
        assertEquals("Simmer for 25 minutes" to "0", step.description to step.id)
        // The picked picture was copied into storage under the recipe's id.
        assertTrue(File(Uri.parse(saved.imageURL).path!!).isFile)
        assertTrue(saved.imageURL.endsWith("${saved.id}_recipeImage"))
        // New tags join the tag list; one already there in another case is not added again.
        assertEquals(listOf("Soup", "vegan"), stored("tags").value)
    }

    @Test
    fun backOnTheAddScreensAsksBeforeLeaving() {
        start()
        // Six cases in all: each of the three add screens, left once with the back button and once
        // with the up arrow.
        for (screen in listOf(R.id.detailFragment, R.id.ingredientFragment, R.id.stepFragment)) {
            for (useUpArrow in listOf(false, true)) {
                // Navigates straight to the screen with a made-up id, so no recipe has to exist
                // for the leave prompt to show.
                activity.findNavController(R.id.nav_host_fragment)
                    .navigate(screen, bundleOf("recipeId" to "r1"))
                Fixtures.idle()
                // useUpArrow is read each time back is called, so the same lambda serves both
                // presses within one case.
                val back = {
                    if (useUpArrow) menu(android.R.id.home) else activity.onBackPressed()
                    Fixtures.idle()
                }
                back()
                assertTrue(dialogText().contains("Are you sure you want to cancel this process?"))
                // NO keeps the user on the same screen; the second back followed by YES returns to
                // home.
                button("NO").performClick()
                Fixtures.idle()
                assertEquals(screen, destination())
                back()
                button("YES").performClick()
                Fixtures.idle()
                assertEquals(R.id.nav_home, destination())
            }
        }
    }

    @Test
    fun detailsNeedEveryFieldAnImageAndANetwork() {
        start()
        // online is never called in this test, so the default network lacks internet capability
        // until the end.
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.detailFragment)
        Fixtures.idle()
        val detail = screen()
        val required = activity.getString(R.string.required_field)

        menu(R.id.action_next)
        assertTrue(dialogText().contains("Please fill all required details"))
        // The about field's error is set on its TextInputLayout, while the other four fields carry
        // it on the EditText itself.
        assertEquals(required, detail.findViewById<TextInputLayout>(R.id.edtAbout).error)
        for (id in listOf(R.id.edtRecipeName, R.id.edtTime, R.id.edtServing, R.id.chipTextField)) {
            assertEquals(required, detail.findViewById<EditText>(id).error)
        }
        // With no picture picked, the "add image" text is shown in the error colour.
        assertEquals(
            ContextCompat.getColor(activity, R.color.color_error),
            detail.findViewById<TextView>(R.id.txtRecipeAdd).currentTextColor
        )

        // Every text filled, but the picker was backed out of: still no image, so still stopped.
        fillDetails(detail, "Bread", "Crusty", "60", "8", "baking ")
        // RESULT_CANCELED still carries a file Uri, but the screen reports the cancel and keeps
        // the placeholder.
        pickImage(Activity.RESULT_CANCELED)
        assertTrue(dialogText().contains("Task Cancelled"))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.imgRecipePlaceholder).visibility)
        menu(R.id.action_next)
        assertTrue(dialogText().contains("Please fill all required details"))
        assertEquals(R.id.detailFragment, destination())

        // Complete, but offline: nothing is stored and the screen stays.
        pickImage(Activity.RESULT_OK)
        // Every field is now filled and a picture is picked, yet without online() the network
        // check stops the upload.
        menu(R.id.action_next)
        assertTrue(dialogText().contains("Check your internet connection & try again"))
        assertEquals(R.id.detailFragment, destination())
        assertNull(stored("recipe").value)
    }

    @Test
    fun ingredientsAndStepsNeedTextInTheirRows() {
        online()
        val recipe = Fixtures.addRecipe("pancakes", listOf("breakfast"), uid = me.uid)
        start()
        activity.findNavController(R.id.nav_host_fragment)
            .navigate(R.id.ingredientFragment, bundleOf("recipeId" to recipe.id))
        Fixtures.idle()
        val ingredients = screen().findViewById<RecyclerView>(R.id.rvIngredients)

        // An empty list is refused, and no second row is offered below an empty one.
        menu(R.id.action_next)
        // An empty first row is refused with the same message as the details screen.
        assertTrue(dialogText().contains("Please fill all required details"))
        screen().findViewById<View>(R.id.bntAddIngredients).performClick()
        Fixtures.idle()
        assertTrue(dialogText().contains("Before add new row please fill above one"))
        assertEquals(1, ingredients.adapter!!.itemCount)
        assertEquals(R.id.ingredientFragment, destination())
        // The refused Next leaves the ingredient list the fixture stored, ["1 egg"], untouched.
        assertEquals(listOf("1 egg"), stored("recipe/${recipe.id}/ingredients").value)

        // A trailing blank row is dropped, not stored.
        row(ingredients, 0).findViewById<EditText>(R.id.edtIngredients).setText("2 eggs")
        screen().findViewById<View>(R.id.bntAddIngredients).performClick()
        Fixtures.idle()
        menu(R.id.action_next)
        // The blank second row added above is left out: only "2 eggs" is stored.
        assertEquals(listOf("2 eggs"), stored("recipe/${recipe.id}/ingredients").value)
        assertEquals(R.id.stepFragment, destination())

        val steps = screen().findViewById<RecyclerView>(R.id.rvStep)
        // The steps screen starts with one blank row, and Post refuses it.
        menu(R.id.action_post)
        assertTrue(dialogText().contains("Please fill all required details"))
        screen().findViewById<View>(R.id.bntAddStep).performClick()
        Fixtures.idle()
        assertTrue(dialogText().contains("Before add new step please fill above one"))
        assertEquals(1, steps.adapter!!.itemCount)
        assertNull(stored("recipe/${recipe.id}/step").value)

        row(steps, 0).findViewById<EditText>(R.id.edtStep).setText("Whisk")
        screen().findViewById<View>(R.id.bntAddStep).performClick()
        Fixtures.idle()
        // With the first step filled, the add tap now yields a second row; that row stays blank
        // and is not saved.
        assertEquals(2, steps.adapter!!.itemCount)
        menu(R.id.action_post)
        assertTrue(dialogText().contains("Upload Complete"))
        val saved = stored("recipe/${recipe.id}").getValue(Recipe::class.java)!!
        assertEquals(listOf("Whisk"), saved.step.values.map { it.description })
    }

    /** Remove tapped twice on a row before the list has refreshed removes that row once. */
    @Test
    fun removingAnIngredientTwiceQuicklyRemovesOneRow() {
        online()
        val recipe = Fixtures.addRecipe("pancakes", listOf("breakfast"), uid = me.uid)
        val ingredients = fillRows(R.id.ingredientFragment, recipe, R.id.rvIngredients, R.id.bntAddIngredients,
            R.id.edtIngredients, listOf("2 eggs", "1 cup milk", "1 cup flour"))

        // The same remove view is clicked twice with no idle in between, so the list has not
        // refreshed yet.
        val remove = row(ingredients, 0).findViewById<View>(R.id.imgRemove)
        remove.performClick()
        remove.performClick()
        Fixtures.idle()
        menu(R.id.action_next)

        // Only the first row, "2 eggs", is gone; the second click did not remove "1 cup milk" as
        // well.
        assertEquals(listOf("1 cup milk", "1 cup flour"), stored("recipe/${recipe.id}/ingredients").value)
    }

    /**
     * A step whose picture cannot be read fails the post, and no completion shows; posting again
     * once it is picked anew saves each step once, and completes only when all are saved.
     */
    @Test
    fun stepsPostAgainAfterAFailedPictureAndCompleteOnlyOnceAllAreSaved() {
        online()
        val recipe = Fixtures.addRecipe("pancakes", listOf("breakfast"), uid = me.uid)
        val steps = fillRows(R.id.stepFragment, recipe, R.id.rvStep, R.id.bntAddStep,
            R.id.edtStep, listOf("Whisk", "Fry", "Serve"))
        // The second step's picture is lost as the cache is cleared, before the first one is picked.
        pickImage(Activity.RESULT_OK) { addStepImage(steps, 1) }
        // Deleting the picker's cache folder removes the picture just picked for step 1, while
        // step 0 is picked after the deletion.
        File(activity.cacheDir, "image_picker").deleteRecursively()
        pickImage(Activity.RESULT_OK) { addStepImage(steps, 0) }

        menu(R.id.action_post)
        // dialogText joins texts in view-tree order, so startsWith checks the first text found in
        // the dialog.
        assertTrue(dialogText().startsWith("Warning"))
        assertFalse(ShadowDialog.getShownDialogs().any { texts(it.window!!.decorView).contains("Upload Complete") })

        pickImage(Activity.RESULT_OK) { addStepImage(steps, 1) }
        // The menu is clicked without Fixtures.idle so that the main looper can be stepped one
        // task at a time below.
        shadowOf(activity).clickMenuItem(R.id.action_post)
        // Runs one queued task at a time and stops at the first one that shows "Upload Complete",
        // so the database is read at the moment completion appears.
        while (!dialogText().contains("Upload Complete")) shadowOf(Looper.getMainLooper()).runOneTask()
        // Steps are sorted by their position ids "0", "1", "2" to match the row order.
        val saved = stored("recipe/${recipe.id}").getValue(Recipe::class.java)!!.step.values.sortedBy { it.id }
        assertEquals(listOf("Whisk", "Fry", "Serve"), saved.map { it.description })
        // Only the first two steps had pictures picked; their saved files exist and are not empty.
        assertTrue(saved.take(2).all { File(Uri.parse(it.imageURL).path!!).length() > 0 })
    }

    @Test
    fun detailsAreStoredWhenTheUserLeavesDuringTheUpload() {
        online()
        start()
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.detailFragment)
        Fixtures.idle()
        val detail = screen()
        fillDetails(detail, "Bread", "Crusty", "60", "8", "baking ")
        pickImage(Activity.RESULT_OK)

        // Next is clicked without idling, so the upload is still pending when the user backs out
        // and confirms with YES.
        shadowOf(activity).clickMenuItem(R.id.action_next)
        activity.onBackPressed()
        button("YES").performClick()
        // Runs the pending fragment transactions so the details screen is really gone before the
        // queued work is idled.
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.executePendingTransactions()
        Fixtures.idle()

        // The recipe is still stored with its lower-case title after the screen was left.
        assertEquals("bread", stored("recipe").children.single().getValue(Recipe::class.java)!!.title)
    }

    /** Types the details form: name, about, minutes, servings and space-ended tags. */
    private fun fillDetails(detail: View, name: String, about: String, time: String, servings: String, tags: String) {
        // Each field is set through its EditText; the tags field gets the text as passed, trailing
        // space included.
        detail.findViewById<EditText>(R.id.edtRecipeName).setText(name)
        detail.findViewById<EditText>(R.id.edtAboutText).setText(about)
        detail.findViewById<EditText>(R.id.edtTime).setText(time)
        detail.findViewById<EditText>(R.id.edtServing).setText(servings)
        detail.findViewById<EditText>(R.id.chipTextField).setText(tags)
    }

    /** Opens screenId for recipe and types texts into its list's rows, adding each row after the first. */
    private fun fillRows(screenId: Int, recipe: Recipe, list: Int, add: Int, edit: Int, texts: List<String>): RecyclerView {
        start()
        activity.findNavController(R.id.nav_host_fragment).navigate(screenId, bundleOf("recipeId" to recipe.id))
        Fixtures.idle()
        val rows = screen().findViewById<RecyclerView>(list)
        for ((i, text) in texts.withIndex()) {
            // The first row already exists, so the add button is clicked only for the second row
            // onwards.
            if (i > 0) screen().findViewById<View>(add).performClick()
            // Idle after each add so the new row is bound before row() looks it up.
            Fixtures.idle()
            row(rows, i).findViewById<EditText>(edit).setText(text)
        }
        return rows
    }

    /** The step row's "Add/Change image" context menu item. */
    private fun addStepImage(steps: RecyclerView, position: Int) {
        // Scrolls first so the row has a view holder; row() throws on a row that is not laid out.
        steps.scrollToPosition(position)
        Fixtures.idle()
        // A ContextMenuBuilder is filled by the row's own context-menu creation, and the add-image
        // item is then fired from it without a long press.
        val menu = ContextMenuBuilder(activity)
        row(steps, position).findViewById<View>(R.id.imgOption).createContextMenu(menu)
        menu.performIdentifierAction(R.id.step_ctx_menu_add_img, 0)
    }

    /**
     * Must run before any helper that uses activity.
     */
    private fun start() {
        activity = Fixtures.launch(MainActivity::class.java).get()
    }

    /** Gives Robolectric's default network the internet capability the app checks for. */
    private fun online() {
        // Sets the capability on Robolectric's active network of the application's
        // ConnectivityManager.
        val manager = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Taps the image area (or what open taps), picks the gallery and answers the picker's request
     *  with a picture. */
    private fun pickImage(resultCode: Int,
                          open: () -> Unit = { screen().findViewById<View>(R.id.imgRecipeArea).performClick() }) {
        // By default this taps the details screen's image area; step rows pass a lambda that goes
        // through the context menu instead.
        open()
        Fixtures.idle()
        // The latest dialog is the image-source chooser opened by the tap above.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.open_gallery).performClick()
        Fixtures.idle()
        // The gallery choice must have started a GET_CONTENT request for a result; that request is
        // answered below.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // A 320 by 180 PNG is written to the same cache file on every call, overwriting the
        // previous one.
        val picture = File(activity.cacheDir, "picked.png")
        picture.outputStream().use {
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The result is delivered with the given code and the file's Uri as data, whether the code
        // is OK or cancelled.
        shadowOf(activity).receiveResult(
            request.intent, resultCode, Intent().setData(Uri.fromFile(picture))
        )
        Fixtures.idle()
    }

    /**
     * Clicks a menu item on the activity and idles so its effects are finished before the next
     * assertion.
     */
    private fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        Fixtures.idle()
    }

    /**
     * Null if the nav controller has no current destination.
     */
    private fun destination() =
        activity.findNavController(R.id.nav_host_fragment).currentDestination?.id

    /**
     * The view of the screen the nav host is showing; throws if there is none or its view is not
     * created.
     */
    private fun screen(): View = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        .requireView()

    /**
     * Throws if the position has no bound view holder, for example a row that is off screen.
     */
    private fun row(list: RecyclerView, position: Int): View =
        list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * All texts of the latest dialog joined by newlines, so contains matches its title, message or
     * buttons.
     */
    private fun dialogText(): String = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * The first clickable TextView whose text equals the label exactly; first throws
     * NoSuchElementException if none matches.
     */
    private fun button(text: String): View =
        views(ShadowDialog.getLatestDialog().window!!.decorView)
            .first { it is TextView && it.text.toString() == text && it.isClickable }

    /**
     * Collects every TextView in the tree, in depth-first order, and joins their texts with
     * newlines.
     */
    private fun texts(view: View) =
        views(view).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /**
     * Depth-first, with each parent before its children; a view that is not a ViewGroup yields
     * just itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group ->
            (0 until group.childCount).flatMap { views(group.getChildAt(it)) }
        } ?: emptyList())
}
