/*
 * Exposes Firebase repository reads as LiveData and forwards writes to the same repository. Each
 * read pairs a private MutableLiveData holding the query key with a public switchMap result. A
 * getter call stores the key, and the switchMap then swaps to the LiveData the repository returns
 * for it, dropping the earlier one. The repository is called only while the public LiveData has an
 * active observer. A key set before observing is therefore queried once observation starts. The
 * follow, history, view and favourite writes return nothing to observe.
 */
package com.evdavik.recipe.ui.user.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class ProfileViewModel : ViewModel() {
    private val repositoryFB = RecipeFirebaseRepository()

    private var _similarRecipes = MutableLiveData<Recipe?>()
    val similarRecipes = _similarRecipes.switchMap {
        // Queries by the recipe's first tag only, with limit = true, so the recipe needs at least
        // one tag. For null, switching to a fresh empty LiveData also detaches the previous
        // query's results.
        if (it == null) MutableLiveData() else repositoryFB.getRecipeByRecipeTag(it.tags[0], limit = true)
    }
    /**
     * Posting a null recipe queries nothing, so the switchMap emits nothing.
     */
    fun getSimilarRecipe(recipe: Recipe?) {
        _similarRecipes.value = recipe
    }

    //recipe by document id
    private var _recipe = MutableLiveData<String>()
    val recipe = _recipe.switchMap {
        repositoryFB.getRecipeByRecipeId(it)
    }
    fun getRecipeById(id: String) {
        _recipe.value = id
    }

    //recipe by uid
    private var _recipeByUid = MutableLiveData<String>()
    val recipeByUid = _recipeByUid.switchMap {
        repositoryFB.getRecipeByUid(it)
    }
    fun getRecipeByUid(id: String?) {
        _recipeByUid.value = id
    }

    //user by uid
    private var _user = MutableLiveData<String>()
    /**
     * This uses the same repository call as currentUser but keeps its own key, so the two lookups
     * can hold different uids at the same time.
     */
    val user = _user.switchMap {
        repositoryFB.getUserByUId(it)
    }
    fun getUserById(uid: String?) {
        _user.value = uid
    }

    //current user by uid
    private var _currentUser = MutableLiveData<String>()
    val currentUser = _currentUser.switchMap {
        repositoryFB.getUserByUId(it)
    }
    fun getCurrentUser(uid: String?) {
        _currentUser.value = uid
    }

    /**
     * Writes go straight to the repository. Following and followers are separate calls, and this
     * method does not touch the followers side.
     */
    fun removeFollowing(currentUid: String?, uid: String?) {
        repositoryFB.removeFollowing(currentUid, uid)
    }
    fun setFollowing(currentUid: String?, uid: String?) {
        repositoryFB.setFollowing(currentUid, uid)
    }
    fun removeFollowers(currentUid: String?, uid: String?) {
        repositoryFB.removeFollowers(currentUid, uid)
    }
    fun setFollowers(currentUid: String?, uid: String?) {
        repositoryFB.setFollowers(currentUid, uid)
    }

    fun setHistory(uid: String?, recipeId: String) {
        repositoryFB.setHistory(uid, recipeId)
    }

    fun setTotalView(uid: String?, recipeId: String) {
        repositoryFB.setTotalView(uid, recipeId)
    }

    fun setFavourite(uid: String?, recipeId: String) {
        repositoryFB.setFavourite(uid, recipeId)
    }

    fun removeFavourite(uid: String?, recipeId: String) {
        repositoryFB.removeFavourite(uid, recipeId)
    }

    private var _favouriteRecipe = MutableLiveData<List<String>>()
    /**
     * Resolves the whole id list in one repository call. Each value set, even a list equal to the
     * last one, calls the repository again.
     */
    val favouriteRecipe = _favouriteRecipe.switchMap {
        repositoryFB.getFavouriteRecipeList(it)
    }
    fun getFavouriteRecipeByUid(favouriteList: List<String>) {
        _favouriteRecipe.value = favouriteList
    }

    private var _historyRecipe = MutableLiveData<List<String>>()
    val historyRecipe = _historyRecipe.switchMap {
        repositoryFB.getHistoryRecipeList(it)
    }
    fun getHistoryRecipeByUid(historyList: List<String>) {
        _historyRecipe.value = historyList
    }

    private var _followingUsers = MutableLiveData<List<String>>()
    val followingUsers = _followingUsers.switchMap {
        repositoryFB.getFollowingUsersList(it)
    }
    fun getFollowingUsersByUid(followingsList: List<String>) {
        _followingUsers.value = followingsList
    }

    private var _followerUsers = MutableLiveData<List<String>>()
    val followerUsers = _followerUsers.switchMap {
        repositoryFB.getFollowerUsersList(it)
    }
    fun getFollowersUsersByUid(followersList: List<String>) {
        _followerUsers.value = followersList
    }
}
