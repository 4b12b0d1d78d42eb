/*
 * Exposes a user and recipe search results as LiveData. Each is driven by an input value that
 * callers push in through its setter.
 */
package com.evdavik.recipe

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class MainViewModel: ViewModel() {
    private val repositoryFB = RecipeFirebaseRepository()

    private val uid = MutableLiveData<String>()

    /**
     * switchMap drops the previous repository source whenever a new uid is set, so only the latest
     * lookup reaches observers.
     */
    val user: LiveData<User> = Transformations.switchMap(uid) { uid ->
        repositoryFB.getUserByUId(uid)
    }

    fun getUserById(uid: String) {
        this.uid.value = uid
    }

    private val queryText = MutableLiveData<String>()

    fun getSearchResult(queryText: String) {
        this.queryText.value = queryText
    }

    val searchResult: LiveData<List<Recipe>> = Transformations.switchMap(queryText) {
        repositoryFB.getSearchResult(it)
    }
}
