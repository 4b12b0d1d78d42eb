/*
 * Exposes a recipe, its author and the signed-in user as LiveData that reload from the repository
 * whenever a new id is pushed in, and passes favourite, history and view-count writes straight
 * through to the repository. Each getter method only sets a trigger value. switchMap then swaps in
 * the repository's LiveData for that id, so the query runs only while something observes the
 * result. user and currentUser use the same lookup but have separate triggers, so both can be held
 * at once.
 */
package com.evdavik.recipe.ui.recipe.about

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class AboutViewModel : ViewModel() {

    private val repositoryFB = RecipeFirebaseRepository()

    private val _id = MutableLiveData<String>()

    /**
     * Each new id replaces the previous repository source, so updates for an earlier recipe stop
     * reaching observers.
     */
    val recipe: LiveData<Recipe> = Transformations.switchMap(_id) { id ->
        repositoryFB.getRecipeByRecipeId(id)
    }

    private val _uid = MutableLiveData<String>()
    val user: LiveData<User> = Transformations.switchMap(_uid) { uid ->
        repositoryFB.getUserByUId(uid)
    }

    private val _currentUser = MutableLiveData<String>()
    val currentUser: LiveData<User> = Transformations.switchMap(_currentUser) { uid ->
        repositoryFB.getUserByUId(uid)
    }

    fun getRecipeById(id: String?) {
        _id.value = id
    }

    fun getUserById(uid: String?) {
        _uid.value = uid
    }

    fun getCurrentUser(uid: String?) {
        _currentUser.value = uid
    }

    fun setFavourite(uid: String, recipeId: String) {
        repositoryFB.setFavourite(uid, recipeId)
    }

    fun removeFavourite(uid: String, recipeId: String) {
        repositoryFB.removeFavourite(uid, recipeId)
    }

    fun setHistory(uid: String, recipeId: String) {
        repositoryFB.setHistory(uid, recipeId)
    }

    /**
     * Unlike the other writes, uid may be null here, so a view can be counted without a signed-in
     * user.
     */
    fun setTotalView(uid: String?, recipeId: String) {
        repositoryFB.setTotalView(uid, recipeId)
    }
}
