/*
 * Reads and writes a recipe app's data in Firebase Realtime Database and returns the results as
 * LiveData. Each getter makes a new MutableLiveData and attaches a ValueEventListener to a node or
 * query. On every change it turns the snapshot's children into model objects with a to...List
 * helper, then filters, sorts or cuts the list on the device and posts it. Most recipe reads share
 * one server-side query, eligible == true, and their top-15 variants trim on the client after
 * sorting. The setters write single values at paths built from user and recipe ids, and the only
 * state shared between calls is the set of node references.
 */
package com.evdavik.recipe.data

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evdavik.recipe.data.model.Notification
import com.evdavik.recipe.data.model.Post
import com.evdavik.recipe.data.model.Rating
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Holds no cached data: every getter call adds its own listener and returns its own LiveData, so
 * two calls for the same list are fed separately.
 */
class RecipeFirebaseRepository {
    companion object {
        /**
         * Log tag for every onCancelled message below.
         */
        val TAG = RecipeFirebaseRepository::class.simpleName.toString()
    }

    /**
     * Process-wide database instance; every reference below is a child of its root.
     */
    private val mDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Top-level nodes used by this class: recipe, tags, users, post and notification. Recipe and
     * user children are keyed by id or uid, which the single-item getters rely on.
     */
    private val recipesDatabase: DatabaseReference = mDatabase.reference.child("recipe")
    private val tagsDatabase: DatabaseReference = mDatabase.reference.child("tags")
    private val usersDatabase: DatabaseReference = mDatabase.reference.child("users")
    private val postsDatabase: DatabaseReference = mDatabase.reference.child("post")
    private val notificationDatabase: DatabaseReference = mDatabase.reference.child("notification")

    /**
     * Returns at once with no value; the list arrives later on the listener, and again after each
     * later change under notification.
     */
    fun getAllNotificationsList(): MutableLiveData<List<Notification>> {
        val notification: MutableLiveData<List<Notification>> = MutableLiveData()
        // The LiveData was created on the line above, so this check passes on every call and the
        // listener is always attached.
        if (notification.value == null) {
            notificationDatabase.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(TAG, "databaseError: ${databaseError.message}")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing or empty node posts nothing, so observers keep their last value,
                    // or get none on a new LiveData.
                    if (dataSnapshot.exists()) {
                        // postValue hands the list to the main thread and may be called from the
                        // listener's thread; if two posts come before the main thread runs, only
                        // the last is delivered.
                        notification.postValue(toNotificationList(dataSnapshot))
                    }
                }

            })
        }
        return notification
    }

    /**
     * Keeps the snapshot's child order; the !! makes a child that maps to null throw inside the
     * listener callback.
     */
    private fun toNotificationList(dataSnapshot: DataSnapshot): List<Notification> {
        val list = arrayListOf<Notification>()
        for (snapshot: DataSnapshot in dataSnapshot.children) {
            list.add(snapshot.getValue(Notification::class.java)!!)
        }
        return list
    }

    /**
     * With limit true, limitToFirst(15) is applied by the server to the default key order, so the
     * first 15 posts by key come back; with false, the whole post node is returned.
     */
    fun getAllPost(limit: Boolean): MutableLiveData<List<Post>> {
        val post: MutableLiveData<List<Post>> = MutableLiveData()
        if (post.value == null) {
            if (limit) {
                postsDatabase.limitToFirst(15).addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e(TAG, "databaseError: ${databaseError.message}")
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            post.postValue(toPostList(dataSnapshot))
                        }
                    }

                })
            } else {
                postsDatabase.addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e(TAG, "databaseError: ${databaseError.message}")
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            post.postValue(toPostList(dataSnapshot))
                        }
                    }

                })
            }
        }
        return post
    }

    /**
     * Listens to post/<id> only; a missing id never posts a value.
     */
    fun getPostByPostId(id: String): MutableLiveData<Post> {
        val data: MutableLiveData<Post> = MutableLiveData()
        if (data.value == null) {
            postsDatabase.child(id).addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(TAG, "databaseError: ${databaseError.message}")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Firebase fills Post from the child's fields through the class's
                        // no-argument constructor and properties.
                        data.postValue(dataSnapshot.getValue(Post::class.java))
                    }
                }
            })
        }
        return data
    }

    /**
     * Same mapping as toNotificationList, for posts, in snapshot order.
     */
    private fun toPostList(dataSnapshot: DataSnapshot): List<Post> {
        val list = arrayListOf<Post>()
        for (snapshot: DataSnapshot in dataSnapshot.children) {
            list.add(snapshot.getValue(Post::class.java)!!)
        }
        return list
    }

    /**
     * Unlike the other recipe lists, the limited form cuts on the server: limitToFirst(15) on the
     * eligible == true query returns at most 15 children in query order, and nothing is sorted
     * afterwards.
     */
    fun getAllRecipeList(limit: Boolean): MutableLiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            if (limit) {
                // orderByChild plus equalTo(true) keeps only recipes whose eligible child is the
                // boolean true.
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).limitToFirst(15)
                    .addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                recipe.postValue(toRecipesList(dataSnapshot))
                            }
                        }
                    })
            } else {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                recipe.postValue(toRecipesList(dataSnapshot))
                            }
                        }
                    })
            }
        }
        return recipe
    }

    /**
     * Runs on the device: every eligible recipe is fetched, then filtered by title; the filter
     * runs again on each change.
     */
    fun getSearchResult(queryText: String): MutableLiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            recipesDatabase.orderByChild("eligible")
                .equalTo(true).addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e(TAG, "databaseError: ${databaseError.message}")
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            val list = arrayListOf<Recipe>()
                            for (item in toRecipesList(dataSnapshot)) {
                                // String.contains is case-sensitive: for the title "Pasta Bake",
                                // the query "Pasta" matches but "pasta" does not. An empty query
                                // matches every title.
                                if (item.title.contains(queryText)) {
                                    list.add(item)
                                }
                            }
                            recipe.postValue(list)
                        }
                    }
                })
        }
        return recipe
    }

    /**
     * Same data as the other recipe lists, returned as read-only LiveData.
     */
    fun getQuickRecipeList(limit: Boolean): LiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            if (limit) {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // Ascending by prepTime, so the quickest recipe comes first;
                                // sortedBy is stable, so equal times keep snapshot order.
                                val list = toRecipesList(dataSnapshot).sortedBy { it.prepTime }
                                // subList(0, 15) would throw on a shorter list, hence the size
                                // check. With 20 recipes, items 0 to 14 are posted; with 15 or
                                // fewer, the whole list is posted.
                                if (list.size > 15) {
                                    recipe.postValue(list.subList(0, 15))
                                } else {
                                    recipe.postValue(list)
                                }
                            }
                        }
                    })
            } else {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list = toRecipesList(dataSnapshot).sortedBy { it.prepTime }
                                recipe.postValue(list)
                            }
                        }
                    })
            }
        }
        return recipe
    }

    /**
     * Newest-first list: sort by publishDate ascending, then reverse.
     */
    fun getNewRecipeList(limit: Boolean): MutableLiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            if (limit) {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // Reversing after a stable sort puts recipes with equal
                                // publishDate in reverse snapshot order.
                                val list = toRecipesList(dataSnapshot).sortedBy { it.publishDate }.reversed()
                                if (list.size > 15) {
                                    recipe.postValue(list.subList(0, 15))
                                } else {
                                    recipe.postValue(list)
                                }
                            }
                        }
                    })
            } else {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list = toRecipesList(dataSnapshot)
                                recipe.postValue(list.sortedBy { it.publishDate }.reversed())
                            }
                        }
                    })
            }
        }
        return recipe
    }

    /**
     * Ranks eligible recipes by how many entries their totalViews holds, largest first.
     */
    fun getTrendingRecipeList(limit: Boolean): MutableLiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            if (limit) {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list =
                                    toRecipesList(dataSnapshot).sortedBy { it.totalViews.size }.reversed()
                                if (list.size > 15) {
                                    recipe.postValue(list.subList(0, 15))
                                } else {
                                    recipe.postValue(list)
                                }
                            }
                        }
                    })
            } else {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list = toRecipesList(dataSnapshot)
                                recipe.postValue(list.sortedBy { it.totalViews.size }.reversed())
                            }
                        }
                    })
            }
        }
        return recipe
    }

    /**
     * Mean star value of a recipe's ratings. For ratings 4, 5 and 3 the sum is 12 and the score is
     * 12 / 3 = 4.0.
     */
    internal fun getRatingScore(ratings: Collection<Rating>): Float {
        var ratingSum = 0f
        for (rating in ratings) {
            ratingSum += rating.rating.toFloat()
        }
        // An empty collection returns 0f instead of dividing by zero, so unrated recipes sort
        // below any rated one.
        return if (ratings.isNotEmpty()) ratingSum / ratings.size else 0f
    }

    /**
     * Orders by getRatingScore over each recipe's rating map values, highest first, then keeps at
     * most 15 when limit is true.
     */
    fun getTopRatedRecipeList(limit: Boolean): MutableLiveData<List<Recipe>> {
        val data: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (data.value == null) {
            if (limit) {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list =
                                    toRecipesList(dataSnapshot).sortedBy { getRatingScore(it.rating.values) }
                                        .reversed()
                                if (list.size > 15) {
                                    data.postValue(list.subList(0, 15))
                                } else {
                                    data.postValue(list)
                                }
                            }
                        }
                    })
            } else {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list = toRecipesList(dataSnapshot)
                                data.postValue(list.sortedBy { getRatingScore(it.rating.values) }.reversed())
                            }
                        }
                    })
            }
        }
        return data
    }

    /**
     * Filters by tag first through the two-argument toRecipesList, then sorts by mean rating, so
     * the 15-item cut applies to the tagged recipes only.
     */
    fun getTopRatedRecipeListByTag(tag: String, limit: Boolean): MutableLiveData<List<Recipe>> {
        val data: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (data.value == null) {
            if (limit) {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list = toRecipesList(dataSnapshot, tag).sortedBy { getRatingScore(it.rating.values) }.reversed()
                                if (list.size > 15) {
                                    data.postValue(list.subList(0, 15))
                                } else {
                                    data.postValue(list)
                                }
                            }
                        }
                    })
            } else {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list = toRecipesList(dataSnapshot, tag)
                                data.postValue(list.sortedBy { getRatingScore(it.rating.values) }.reversed())
                            }
                        }
                    })
            }
        }
        return data
    }

    /**
     * Produces tag names ordered by the best-rated recipe that carries each tag; the whole list is
     * rebuilt on each recipe change.
     */
    fun getTopCategoryList(): MutableLiveData<List<String>> {
        val data: MutableLiveData<List<String>> = MutableLiveData()
        if (data.value == null) {
            recipesDatabase.orderByChild("eligible")
                .equalTo(true).addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e(TAG, "databaseError: ${databaseError.message}")
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            val list = toRecipesList(dataSnapshot)
                            // The sort must come before getTopTagList because that method keeps
                            // tags in order of first appearance.
                            data.postValue(
                                getTopTagList(list.sortedBy { getRatingScore(it.rating.values) }
                                    .reversed())
                            )
                        }
                    }
                })
        }
        return data
    }

    /**
     * Collects distinct tags in first-seen order. Recipes A (Soup, Vegan) and B (Vegan, Quick)
     * give [Soup, Vegan, Quick]. The comparison is exact, so "vegan" and "Vegan" are both kept.
     */
    fun getTopTagList(recipeList: List<Recipe>): List<String> {
        val list = arrayListOf<String>()
        for (item in recipeList) {
            for (tag in item.tags) {
                // list.contains is a linear scan, so the cost grows with tag count times total
                // tags.
                if (!list.contains(tag)) {
                    list.add(tag)
                }
            }
        }
        return list
    }

    /**
     * No sort: tagged recipes come in snapshot order, and the limited form posts the first 15 of
     * them.
     */
    fun getRecipeByRecipeTag(tag: String, limit: Boolean): MutableLiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            if (limit) {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val list = toRecipesList(dataSnapshot, tag)
                                if (list.size > 15) {
                                    recipe.postValue(list.subList(0, 15))
                                } else {
                                    recipe.postValue(list)
                                }
                            }
                        }
                    })
            } else {
                recipesDatabase.orderByChild("eligible")
                    .equalTo(true).addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.e(TAG, "databaseError: ${databaseError.message}")
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                recipe.postValue(toRecipesList(dataSnapshot, tag))
                            }
                        }
                    })
            }
        }
        return recipe
    }

    /**
     * Listens to recipe/<id> directly, so this read is not limited to eligible recipes.
     */
    fun getRecipeByRecipeId(id: String): MutableLiveData<Recipe> {
        val data: MutableLiveData<Recipe> = MutableLiveData()
        if (data.value == null) {
            recipesDatabase.child(id).addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(TAG, "databaseError: ${databaseError.message}")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        data.postValue(dataSnapshot.getValue(Recipe::class.java))
                    }
                }
            })
        }
        return data
    }

    /**
     * Maps every child of an eligible-recipe snapshot to Recipe in snapshot order; a child mapping
     * to null throws on the !!.
     */
    internal fun toRecipesList(dataSnapshot: DataSnapshot): List<Recipe> {
        val list = arrayListOf<Recipe>()
        for (snapshot: DataSnapshot in dataSnapshot.children) {
            list.add(snapshot.getValue(Recipe::class.java)!!)
        }
        return list
    }

    /**
     * Keeps only recipes whose tags contain the tag exactly, case included.
     */
    internal fun toRecipesList(dataSnapshot: DataSnapshot, tag: String): List<Recipe> {
        val list = arrayListOf<Recipe>()
        for (snapshot: DataSnapshot in dataSnapshot.children) {
            val recipe = snapshot.getValue(Recipe::class.java)!!
            if (recipe.tags.contains(tag)) {
                list.add(recipe)
            }
        }
        return list
    }

    /**
     * The filter runs on the device over eligible recipes only, so a user's recipes without
     * eligible == true are not returned.
     */
    fun getRecipeByUid(uid: String): MutableLiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            recipesDatabase.orderByChild("eligible")
                .equalTo(true).addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e(TAG, "databaseError: ${databaseError.message}")
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            recipe.postValue(toRecipesListByUid(dataSnapshot, uid))
                        }
                    }
                })
        }
        return recipe
    }

    /**
     * Keeps recipes whose uid equals the given uid, in snapshot order.
     */
    private fun toRecipesListByUid(dataSnapshot: DataSnapshot, uid: String): List<Recipe> {
        val list = arrayListOf<Recipe>()
        for (snapshot: DataSnapshot in dataSnapshot.children) {
            val recipe = snapshot.getValue(Recipe::class.java)!!
            if (recipe.uid == uid) {
                list.add(recipe)
            }
        }
        return list
    }

    /**
     * A null favouriteList still posts, but an empty list, because toFHRecipeList skips its loop.
     */
    fun getFavouriteRecipeList(favouriteList: List<String>?): MutableLiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            recipesDatabase.orderByChild("eligible").equalTo(true)
                .addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e(TAG, "databaseError: ${databaseError.message}")
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            recipe.postValue(toFHRecipeList(dataSnapshot, favouriteList))
                        }
                    }
                })
        }
        return recipe
    }

    /**
     * Same lookup as favourites, fed with history ids.
     */
    fun getHistoryRecipeList(historyList: List<String>?): MutableLiveData<List<Recipe>> {
        val recipe: MutableLiveData<List<Recipe>> = MutableLiveData()
        if (recipe.value == null) {
            recipesDatabase.orderByChild("eligible").equalTo(true)
                .addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e(TAG, "databaseError: ${databaseError.message}")
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            recipe.postValue(toFHRecipeList(dataSnapshot, historyList))
                        }
                    }
                })
        }
        return recipe
    }

    /**
     * Output order follows recipeIds, not the snapshot. For ids [r2, r1] the result is [recipe r2,
     * recipe r1]. An id matching no eligible recipe is dropped, and a repeated id adds the recipe
     * twice.
     */
    private fun toFHRecipeList(
        dataSnapshot: DataSnapshot,
        recipeIds: List<String>?
    ): List<Recipe> {
        val list = arrayListOf<Recipe>()
        recipeIds?.let {
            for (recipeId in it) {
                // Each id scans every child and maps it again, so the work is ids times recipes.
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val recipe = snapshot.getValue(Recipe::class.java)!!
                    if (recipe.id == recipeId) {
                        list.add(recipe)
                    }
                }
            }
        }
        return list
    }

    /**
     * Listens to users/<uid>; posts the User on each change to that user's node.
     */
    fun getUserByUId(uid: String): MutableLiveData<User> {
        val data: MutableLiveData<User> = MutableLiveData()
        if (data.value == null) {
            usersDatabase.child(uid).addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(TAG, "databaseError: ${databaseError.message}")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        data.postValue(dataSnapshot.getValue(User::class.java))
                    }
                }
            })
        }
        return data
    }

    /**
     * Listens to the whole users node, so any user's change posts a rebuilt list of the followed
     * users.
     */
    fun getFollowingUsersList(followingsList: List<String>?): MutableLiveData<List<User>> {
        val user: MutableLiveData<List<User>> = MutableLiveData()
        if (user.value == null) {
            usersDatabase.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(TAG, "databaseError: ${databaseError.message}")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        user.postValue(toFFUsersByUid(dataSnapshot, followingsList))
                    }
                }
            })
        }
        return user
    }

    /**
     * Same as getFollowingUsersList, with the follower uid list as input.
     */
    fun getFollowerUsersList(followersList: List<String>?): MutableLiveData<List<User>> {
        val user: MutableLiveData<List<User>> = MutableLiveData()
        if (user.value == null) {
            usersDatabase.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(TAG, "databaseError: ${databaseError.message}")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        user.postValue(toFFUsersByUid(dataSnapshot, followersList))
                    }
                }
            })
        }
        return user
    }

    /**
     * Same matching as toFHRecipeList: result order follows uids, unknown uids are dropped,
     * repeats are added twice.
     */
    private fun toFFUsersByUid(dataSnapshot: DataSnapshot, uids: List<String>?): List<User> {
        val list = arrayListOf<User>()
        uids?.let {
            for (uid in it) {
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val user = snapshot.getValue(User::class.java)!!
                    if (user.uid == uid) {
                        list.add(user)
                    }
                }
            }
        }
        return list
    }

    /**
     * star must be "all" or one of "1" to "5"; any other value attaches no listener and the
     * LiveData never gets a value.
     */
    fun getRatingsByRecipeId(id: String, star: String): MutableLiveData<List<Rating>> {
        val rating: MutableLiveData<List<Rating>> = MutableLiveData()
        if (rating.value == null) {
            when (star) {
                "all" -> {
                    // Ratings live under recipe/<id>/rating, one child per rating.
                    recipesDatabase.child(id).child("rating")
                        .addValueEventListener(object : ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) {
                                Log.e(TAG, "databaseError: ${databaseError.message}")
                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    rating.postValue(toRatingList(dataSnapshot))
                                }
                            }
                        })
                }
                "1", "2", "3", "4", "5" -> {
                    recipesDatabase.child(id).child("rating")
                        .addValueEventListener(object : ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) {
                                Log.e(TAG, "databaseError: ${databaseError.message}")
                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    // Passes the star text on; its Int parse only runs for the
                                    // five values matched above.
                                    rating.postValue(toRatingList(dataSnapshot, star))
                                }
                            }
                        })
                }
            }
        }
        return rating
    }

    /**
     * Maps every rating child, in snapshot order.
     */
    private fun toRatingList(dataSnapshot: DataSnapshot): List<Rating> {
        val list = arrayListOf<Rating>()
        for (snapshot: DataSnapshot in dataSnapshot.children) {
            list.add(snapshot.getValue(Rating::class.java)!!)
        }
        return list
    }

    /**
     * Keeps ratings whose value equals star as an Int: star "4" keeps only 4-star ratings.
     */
    private fun toRatingList(dataSnapshot: DataSnapshot, star: String): List<Rating> {
        val list = arrayListOf<Rating>()
        for (snapshot: DataSnapshot in dataSnapshot.children) {
            val rating = snapshot.getValue(Rating::class.java)!!
            if (rating.rating == star.toInt()) {
                list.add(rating)
            }
        }
        return list
    }

    /**
     * Ratings are stored under the rater's uid, so a second rating by the same user replaces the
     * first instead of adding to the count.
     */
    fun setRatingByRecipeId(recipeId: String, rating: Rating): String? {
        val recipeRatings: DatabaseReference =
            recipesDatabase.child(recipeId).child("rating")
        recipeRatings.push().key
        var message: String? = null
        recipeRatings.child(rating.uid).setValue(rating).addOnFailureListener {
            message = it.message
        }
        return message
    }

    /**
     * setValue replaces the whole recipe/<recipe.id> node with the fields of recipe, including the
     * rating and totalViews children that the Recipe carries.
     */
    fun setRecipe(recipe: Recipe): MutableLiveData<Boolean> {
        val data: MutableLiveData<Boolean> = MutableLiveData()
        if (data.value == null) {
            recipesDatabase.child(recipe.id).setValue(recipe)
                .addOnFailureListener { data.postValue(true) }
                .addOnSuccessListener { data.postValue(true) }
        }
        return data
    }

    /**
     * Replaces only the ingredients child; Firebase stores a List as children keyed 0, 1, 2 and so
     * on.
     */
    fun setIngredients(recipeId: String, ingredients: List<String>): MutableLiveData<Boolean> {
        val data: MutableLiveData<Boolean> = MutableLiveData()
        if (data.value == null) {
            recipesDatabase.child(recipeId).child("ingredients").setValue(ingredients)
                .addOnFailureListener { data.postValue(true) }
                .addOnSuccessListener { data.postValue(true) }
        }
        return data
    }

    /**
     * Appends to the caller's previousList in place, skipping names already present in any case.
     * With [Vegan] and tags [vegan, Soup, soup], only Soup is added.
     */
    fun addTags(tags: List<String>, previousList: ArrayList<String>): MutableLiveData<Boolean> {
        for (item in tags) {
            // Added items are checked too, so duplicates inside tags are also skipped.
            if (!containsIgnoreCase(previousList, item)) {
                previousList.add(item)
            }
        }

        val data: MutableLiveData<Boolean> = MutableLiveData()
        if (data.value == null) {
            // Overwrites the whole tags node with previousList, so that list must already hold
            // every stored tag, or the rest are removed.
            tagsDatabase.setValue(previousList)
                .addOnFailureListener { data.postValue(true) }
                .addOnSuccessListener { data.postValue(true) }
        }
        return data
    }

    /**
     * Case-insensitive membership test that stops at the first match; an empty list gives false.
     */
    private fun containsIgnoreCase(list: List<String>, string: String): Boolean {
        var flag = false
        for (s in list) {
            flag = s.equals(string, true)
            if (flag) {
                break
            }
        }
        return flag
    }

    /**
     * Posts the whole tag list on each change; the result is what addTags expects as previousList.
     */
    fun getTagList(): MutableLiveData<List<String>> {
        val tags: MutableLiveData<List<String>> = MutableLiveData()
        // keepSynced(true) makes the client keep the tags node cached and up to date even when no
        // listener is attached.
        tagsDatabase.keepSynced(true)
        if (tags.value == null) {
            tagsDatabase.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e(TAG, "databaseError: ${databaseError.message}")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        tags.postValue(toTagsList(dataSnapshot))
                    }
                }
            })
        }
        return tags
    }

    /**
     * Casts each child value to String, so a non-string entry under tags throws ClassCastException
     * in the callback.
     */
    private fun toTagsList(dataSnapshot: DataSnapshot): List<String> {
        val list = arrayListOf<String>()
        for (snapshot in dataSnapshot.children) {
            list.add(snapshot.value as String)
        }
        return list
    }

    /**
     * A null uid writes nothing. Key and value are both recipeId, so setting a favourite twice
     * leaves one entry.
     */
    fun setFavourite(uid: String?, recipeId: String) {
        uid?.let {
            usersDatabase.child(it).child("favourites").child(recipeId).setValue(recipeId)
        }
    }

    /**
     * Deletes one favourite by its recipeId key; a null uid does nothing.
     */
    fun removeFavourite(uid: String?, recipeId: String) {
        uid?.let {
            usersDatabase.child(it).child("favourites").child(recipeId).removeValue()
        }
    }

    /**
     * Deletes the user's whole favourites child.
     */
    fun removeAllFavourite(uid: String?) {
        uid?.let {
            usersDatabase.child(it).child("favourites").removeValue()
        }
    }

    /**
     * History uses the same recipeId-keyed layout as favourites, so a revisited recipe keeps one
     * entry.
     */
    fun setHistory(uid: String?, recipeId: String) {
        uid?.let {
            usersDatabase.child(it).child("history").child(recipeId).setValue(recipeId)
        }
    }

    /**
     * Deletes the user's whole history child.
     */
    fun removeAllHistory(uid: String?) {
        uid?.let {
            usersDatabase.child(it).child("history").removeValue()
        }
    }

    /**
     * Inside the inner let, it is recipeId and uid is the outer non-null value; the write goes to
     * recipe/<recipeId>/totalViews/<uid>.
     */
    fun setTotalView(uid: String?, recipeId: String?) {
        uid?.let {
            recipeId?.let {
                recipesDatabase.child(it).child("totalViews").child(uid).setValue(uid)
            }
        }
    }

    /**
     * Writes users/<currentUid>/following/<uid> = uid; both ids must be non-null or nothing is
     * written.
     */
    fun setFollowing(currentUid: String?, uid: String?) {
        uid?.let {
            currentUid?.let {
                usersDatabase.child(it).child("following").child(uid).setValue(uid)
            }
        }
    }

    /**
     * Deletes users/<currentUid>/following/<uid>.
     */
    fun removeFollowing(currentUid: String?, uid: String?) {
        uid?.let {
            currentUid?.let {
                usersDatabase.child(it).child("following").child(uid).removeValue()
            }
        }
    }

    /**
     * Writes users/<currentUid>/followers/<uid> = uid, with the same uid-as-key layout as
     * following.
     */
    fun setFollowers(currentUid: String?, uid: String?) {
        uid?.let {
            currentUid?.let {
                usersDatabase.child(it).child("followers").child(uid).setValue(uid)
            }
        }
    }

    /**
     * Deletes users/<currentUid>/followers/<uid>.
     */
    fun removeFollowers(currentUid: String?, uid: String?) {
        uid?.let {
            currentUid?.let {
                usersDatabase.child(it).child("followers").child(uid).removeValue()
            }
        }
    }
}
