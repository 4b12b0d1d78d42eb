/*
 * Holds the data for the favourites screen: a uid passed to getUserById becomes a user LiveData,
 * and an id list passed to getFavouriteRecipeByUid becomes a recipe LiveData, both through
 * switchMap on the Firebase repository. The remaining methods forward writes straight to the
 * repository.
 */
package com.evdavik.recipe.ui.favourite

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.evdavik.recipe.data.RecipeFirebaseRepository

class FavouriteViewModel : ViewModel() {

    private val repositoryFB: RecipeFirebaseRepository = RecipeFirebaseRepository()

    private var _user = MutableLiveData<String>()
    /**
     * switchMap drops the previous repository LiveData whenever _user gets a new value, so
     * observers see only the latest uid's user; a null uid is passed on unchanged.
     */
    val user = Transformations.switchMap(_user) { uid -> repositoryFB.getUserByUId(uid) }

    private var _favouriteRecipe = MutableLiveData<List<String>>()
    val favouriteRecipe = Transformations.switchMap(_favouriteRecipe) {
        repositoryFB.getFavouriteRecipeList(it)
    }


    fun getUserById(uid: String?) {
        _user.value = uid
    }

    fun getFavouriteRecipeByUid(favouriteList: List<String>) {
        _favouriteRecipe.value = favouriteList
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

    fun removeAllFavourite(uid: String?) {
        repositoryFB.removeAllFavourite(uid)
    }

}
