/*
 * Supplies a recipe detail screen with a recipe looked up by id, a user and the current user
 * looked up by uid, and recipes similar to a given recipe. Each read is a switchMap on a private
 * trigger set by its get method, so nothing loads until that method is called. recipe and
 * similarRecipes are not chained, so the caller must pass a Recipe into getSimilarRecipe
 * separately. The write methods call the repository directly.
 */
package com.evdavik.recipe.ui.recipe.item

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class ItemViewModel : ViewModel() {
    private val repositoryFB: RecipeFirebaseRepository = RecipeFirebaseRepository()

    private val _recipe = MutableLiveData<Recipe>()

    private val _id = MutableLiveData<String>()

    private val _uid = MutableLiveData<String>()

    private val _currentUser = MutableLiveData<String>()


    // Recipes sharing the first tag of the given recipe
    val similarRecipes: LiveData<List<Recipe>> = Transformations.switchMap(_recipe) { r -> r?.let { repositoryFB.getRecipeByRecipeTag(it.tags[0],true) } }

    val recipe: LiveData<Recipe> = Transformations.switchMap(_id) { p -> repositoryFB.getRecipeByRecipeId(p) }

    val user: LiveData<User> = Transformations.switchMap(_uid) { p -> repositoryFB.getUserByUId(p) }

    val currentUser: LiveData<User> = Transformations.switchMap(_currentUser) { p -> repositoryFB.getUserByUId(p) }

    /**
     * A null recipe reaches the switchMap lambda, which then queries nothing.
     */
    fun getSimilarRecipe(recipe: Recipe?)  {
        // A non-null recipe must have at least one tag, because the lambda reads tags[0] and an
        // empty list would throw.
        _recipe.value = recipe
    }

    fun getRecipeById(id: String)  {
        _id.value = id
    }

    /**
     * user and currentUser use separate triggers, so setting one uid never replaces the other.
     */
    fun getUserById(uid: String?)  {
        _uid.value = uid
    }

    fun getCurrentUser(uid: String?)  {
        _currentUser.value = uid
    }

    fun setFavourite(uid: String?, recipeId: String) {
        repositoryFB.setFavourite(uid,recipeId)
    }

    fun removeFavourite(uid: String?, recipeId: String) {
        repositoryFB.removeFavourite(uid,recipeId)
    }

    fun setHistory(uid: String?, recipeId: String) {
        repositoryFB.setHistory(uid,recipeId)
    }

    fun setTotalView(uid: String?, recipeId: String) {
        repositoryFB.setTotalView(uid,recipeId)
    }

}
