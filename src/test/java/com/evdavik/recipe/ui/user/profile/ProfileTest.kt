/*
 * Checks the user profile screen of MainActivity, opened by navigating with a uid. On another
 * user's profile the test checks their recipes, follows them and unfollows them through the
 * bookmark menu item. It verifies that both sides of the follow are written and removed, and walks
 * from the followers list to a profile and back through its following list. On its own profile the
 * user sees favourites and history, and bookmarking shows a refusal. Lists are read through the
 * view holders of every adapter position.
 */
package com.evdavik.recipe.ui.user.profile

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.Fixtures
import com.evdavik.recipe.Fixtures.stored
import com.evdavik.recipe.MainActivity
import com.evdavik.recipe.R
import com.evdavik.recipe.data.RecipeFirebaseRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * This is set by open(). Calling screen() or any list helper before open() throws.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Fixtures.reset()
    }

    @Test
    fun profileListsOwnRecipesAndFollowsAndUnfollows() {
        val bob = Fixtures.signInVerified("Bob Baker").uid
        // Ann signs in after Bob, and the test then acts as her; Bob's uid is kept only to write
        // his recipe and open his profile.
        val me = Fixtures.signInVerified("Ann Cook").uid
        Fixtures.introSeen()
        Fixtures.addRecipe("bread", listOf("baking"), uid = bob)
        Fixtures.addRecipe("soup", listOf("dinner"), uid = me)
        open(bob)
        assertEquals("Bob Baker", text(R.id.txtName))
        // The title is stored as "bread" but shown as "Bread". The profile lists only recipes
        // written under that user's uid, so Ann's soup is absent.
        assertEquals(listOf("Bread"), titles(R.id.rvRecipe))
        // On another user's profile the favourites block is hidden. The followers list is also
        // hidden while nobody follows.
        assertEquals(View.GONE, screen().findViewById<View>(R.id.rltFavourite).visibility)
        assertEquals(View.GONE, screen().findViewById<View>(R.id.rvFollowers).visibility)

        // Follow: both sides are written, and Bob's followers list shows me.
        shadowOf(activity).clickMenuItem(R.id.action_bookmark)
        Fixtures.idle()
        // Following writes both sides: users/<me>/following/<bob> and users/<bob>/followers/<me>,
        // each holding the other user's uid.
        assertEquals(bob, stored("users/$me/following/$bob").value)
        assertEquals(me, stored("users/$bob/followers/$me").value)
        assertEquals("1", text(R.id.txtFollowers))
        assertEquals(listOf("Ann Cook"), names(R.id.rvFollowers))

        // A follower opens that user's profile, whose following list leads back to Bob.
        row(R.id.rvFollowers).performClick()
        Fixtures.idle()
        assertEquals("Ann Cook", text(R.id.txtName))
        assertEquals(listOf("Soup"), titles(R.id.rvRecipe))
        assertEquals(listOf("Bob Baker"), names(R.id.rvFollowing))
        row(R.id.rvFollowing).performClick()
        Fixtures.idle()
        assertEquals("Bob Baker", text(R.id.txtName))

        // Unfollow removes both sides.
        shadowOf(activity).clickMenuItem(R.id.action_bookmark)
        Fixtures.idle()
        // The whole following and followers nodes are gone once their only entry is removed, so
        // they read as null rather than as empty maps.
        assertNull(stored("users/$me/following").value)
        assertNull(stored("users/$bob/followers").value)
        assertEquals("0", text(R.id.txtFollowers))
        // With no followers left the followers list is hidden again.
        assertEquals(View.GONE, screen().findViewById<View>(R.id.rvFollowers).visibility)
    }

    @Test
    fun ownProfileShowsFavouritesAndHistoryAndCannotBeFollowed() {
        val me = Fixtures.signInVerified("Ann Cook").uid
        Fixtures.introSeen()
        val cake = Fixtures.addRecipe("cake", listOf("dessert"))
        val tea = Fixtures.addRecipe("tea", listOf("drinks"))
        RecipeFirebaseRepository().setFavourite(me, cake.id)
        RecipeFirebaseRepository().setHistory(me, tea.id)
        open(me)
        assertEquals(listOf("Cake"), titles(R.id.rvFavourite))
        assertEquals(listOf("Tea"), titles(R.id.rvHistory))
        // On the user's own profile the block of that user's own recipes is hidden.
        assertEquals(View.GONE, screen().findViewById<View>(R.id.rltRecipe).visibility)

        shadowOf(activity).clickMenuItem(R.id.action_bookmark)
        Fixtures.idle()
        // The refusal is shown as the latest dialog, and its text is read from the platform
        // message view.
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Not allowed to bookmark yourself", message.text)
        assertNull(stored("users/$me/following").value)
        assertNull(stored("users/$me/followers").value)

        // Follow bookkeeping needs both users.
        val repository = RecipeFirebaseRepository()
        // A null uid on either side writes nothing.
        repository.setFollowing(me, null)
        repository.setFollowers(null, me)
        // users still holds only the current user, so nothing was written under a null key.
        assertEquals(setOf(me), (stored("users").value as Map<*, *>).keys)
        // The current user's record still has no following or followers field.
        assertTrue((stored("users/$me").value as Map<*, *>).keys.none { it == "following" || it == "followers" })
    }

    private fun open(uid: String) {
        activity = Fixtures.launch(MainActivity::class.java).get()
        activity.findNavController(R.id.nav_host_fragment)
            .navigate(R.id.nav_user_profile, bundleOf("uid" to uid))
        Fixtures.idle()
    }

    private fun screen(): View = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        .requireView()

    private fun text(id: Int) = screen().findViewById<TextView>(id).text.toString()

    private fun rows(list: Int): List<View> {
        val view = screen().findViewById<RecyclerView>(list)
        return (0 until view.adapter!!.itemCount).map {
            // This needs a holder for every adapter position. A position that has not been laid
            // out fails at the non-null assertion.
            view.findViewHolderForAdapterPosition(it)!!.itemView
        }
    }

    /**
     * single() fails when the list has zero rows or more than one.
     */
    private fun row(list: Int) = rows(list).single()

    private fun titles(list: Int) =
        rows(list).map { it.findViewById<TextView>(R.id.edtRecipeName).text.toString() }

    private fun names(list: Int) =
        rows(list).map { it.findViewById<TextView>(R.id.txtName).text.toString() }
}
