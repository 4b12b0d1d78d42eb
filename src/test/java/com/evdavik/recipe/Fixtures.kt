package com.evdavik.recipe

import android.app.Activity
import android.content.Intent
import androidx.preference.PreferenceManager
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID

/** Shared test setup: the in-memory database and accounts live for the whole JVM, so each test
 *  empties the tree, signs out and uses fresh e-mail addresses. */
object Fixtures {

    /**
     * Controllers of the current test; reset empties this list without closing them, so
     * closeLaunched must run before it.
     */
    private val launched = ArrayList<ActivityController<*>>()

    fun reset() {
        launched.clear()
        // Removing the root value empties the whole database tree.
        FirebaseDatabase.getInstance().reference.removeValue()
        FirebaseAuth.getInstance().signOut()
    }

    fun freshEmail() = "cook-${UUID.randomUUID().toString().take(8)}@example.com"

    /** An account that has opened its verification mail, signed in, with its users/ record. */
    fun signInVerified(name: String = "Ann Cook"): FirebaseUser {
        val auth = FirebaseAuth.getInstance()
        val email = freshEmail()
        auth.createUserWithEmailAndPassword(email, "secret123")
        auth.verifyEmail(email)
        auth.signInWithEmailAndPassword(email, "secret123")
        // Throws if the sign-in left no current user.
        val user = auth.currentUser!!
        FirebaseDatabase.getInstance().reference.child("users").child(user.uid)
            .setValue(User(user.uid, name, email, ""))
        return user
    }

    /** A recipe stored as DetailFragment and the step screen store it. */
    fun addRecipe(title: String, tags: List<String>, uid: String = "author", prepTime: Int = 10): Recipe {
        // push makes a new child with a generated key, so its key is never null here.
        val ref = FirebaseDatabase.getInstance().reference.child("recipe").push()
        val recipe = Recipe(ref.key!!, "About $title", "", listOf("1 egg"), prepTime,
            System.currentTimeMillis(), 2, HashMap(), tags, title, uid, eligible = true)
        ref.setValue(recipe)
        return recipe
    }

    /** Marks the intro as seen, as IntroActivity does when it hands over to login. */
    fun introSeen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putBoolean(MainActivity.FIRST_TIME_RUN, true).commit()
    }

    /** Starts an activity through its whole lifecycle and lets posted work run. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> {
        // setup runs create, start, postCreate, resume and visible in order.
        val controller = Robolectric.buildActivity(type, intent).setup()
        launched.add(controller)
        // Runs work posted during startup before the caller inspects the activity.
        idle()
        return controller
    }

    /** Closes what this test launched. A live AppCompat activity left behind would be recreated
     *  by a later test's night-mode change, after its own test is over. */
    fun closeLaunched() = launched.forEach { it.pause().stop().destroy() }

    /**
     * Runs every task queued on the main looper, including delayed ones now due.
     */
    fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** What the database holds at a path, read once as the app reads it. */
    fun stored(path: String): DataSnapshot {
        // The listener must fire before this method returns; if it is deferred or cancelled,
        // snapshot stays null and the !! throws.
        var snapshot: DataSnapshot? = null
        FirebaseDatabase.getInstance().reference.child(path)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    snapshot = dataSnapshot
                }

                // A cancelled read leaves snapshot null, so the !! below fails the test.
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        return snapshot!!
    }
}
