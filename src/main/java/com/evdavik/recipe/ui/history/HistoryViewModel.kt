/*
 * Backs the history screen with two private trigger LiveDatas feeding switchMap, so a uid becomes
 * the user's LiveData from the repository and a list of recipe ids becomes the matching recipe
 * list. The fragment sets the uid first, then sets the ids from the user it gets back. The
 * remaining methods forward writes straight to the repository.
 */
package com.evdavik.recipe.ui.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class HistoryViewModel : ViewModel() {

    private val repositoryFB = RecipeFirebaseRepository()

    private var _user = MutableLiveData<String>()
    /**
     * Each new uid swaps in a fresh repository LiveData, and the previous one stops feeding user.
     */
    val user: LiveData<User> = Transformations.switchMap(_user) {
        repositoryFB.getUserByUId(it)
    }

    private var _historyRecipe = MutableLiveData<List<String>>()
    val historyRecipe: LiveData<List<Recipe>> = Transformations.switchMap(_historyRecipe) {
        repositoryFB.getHistoryRecipeList(it)
    }

    fun getUserById(uid: String?) {
        // Uses setValue, so it must be called on the main thread; a null uid is passed through
        // unchanged.
        _user.value = uid
    }

    fun getHistoryRecipeByUid(historyList: List<String>) {
        // Replacing the ids makes switchMap drop the previous recipe source and request a new
        // list.
        _historyRecipe.value = historyList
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

    fun removeAllHistory(uid: String?) {
        repositoryFB.removeAllHistory(uid)
    }
}
