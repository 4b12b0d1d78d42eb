/*
 * Provides a recipe's ratings filtered by a star value, and a user looked up by uid. The recipe id
 * and the star are set together as one list, so a single switchMap reacts to either of them
 * changing. Each new value replaces the previous repository LiveData, so only the latest query
 * reaches observers.
 */
package com.evdavik.recipe.ui.user.review

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Rating
import com.evdavik.recipe.data.model.User

class ReviewViewModel : ViewModel() {

    private val repositoryFB = RecipeFirebaseRepository()
    // Holds the recipe id and the star filter
    private val _id = MutableLiveData<List<String>>()

    /**
     * Index 0 is the recipe id and index 1 is the star, matching the order built in
     * getRatingsByRecipeId.
     */
    val ratings: LiveData<List<Rating>> = Transformations.switchMap(_id){ recipeIdAndStar ->
        repositoryFB.getRatingsByRecipeId(recipeIdAndStar[0], recipeIdAndStar[1])
    }

    private val _uid = MutableLiveData<String>()

    val user: LiveData<User> = Transformations.switchMap(_uid){ uId ->
        repositoryFB.getUserByUId(uId)
    }

    fun getRatingsByRecipeId(id: String, star: String){
        // Star is "1" to "5" or "all", as sent by ReviewFragment.
        _id.value = listOf(id, star)
    }

    fun getUserById(uId: String?){
        _uid.value = uId
    }

}
