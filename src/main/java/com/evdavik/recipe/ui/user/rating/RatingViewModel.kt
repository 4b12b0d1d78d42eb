/*
 * Supplies the rating screen with a recipe and a user, each loaded through the repository from an
 * id stored in LiveData. switchMap swaps to a new repository LiveData whenever an id is set, so
 * observers get nothing until getRecipeById or getUserById has been called. New ratings are
 * written straight through the repository.
 */
package com.evdavik.recipe.ui.user.rating

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Rating
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class RatingViewModel : ViewModel() {

    private val repositoryFB = RecipeFirebaseRepository()

    private val _id = MutableLiveData<String>()

    val recipe: LiveData<Recipe> = Transformations.switchMap(_id){ recipeId ->
        repositoryFB.getRecipeByRecipeId(recipeId)
    }

    private val _uid = MutableLiveData<String>()

    val user: LiveData<User> = Transformations.switchMap(_uid){ uId ->
        repositoryFB.getUserByUId(uId)
    }

    fun getRecipeById(id: String){
        // setValue must run on the main thread, and each call makes recipe follow a fresh
        // repository query.
        _id.value = id
    }

    fun getUserById(uId: String?){
        _uid.value = uId
    }

    /**
     * Passes the repository's nullable String result back unchanged.
     */
    fun setRatingByRecipeId(recipeId: String, rating: Rating): String?{
        return repositoryFB.setRatingByRecipeId(recipeId, rating)
    }

}
