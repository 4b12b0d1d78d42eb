/*
 * Loads the tag list once when created, and lets the details step look up the author and save a
 * recipe through the repository. Setting a recipe triggers the switchMap, so isRecipeAdd carries
 * whatever Boolean LiveData the repository's save returns and must be observed for the save to
 * run.
 */
package com.evdavik.recipe.ui.recipe.add.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class DetailViewModel : ViewModel() {

    private val repositoryFB = RecipeFirebaseRepository()

    val tagList: LiveData<List<String>> = repositoryFB.getTagList()

    private val _uid = MutableLiveData<String>()
    val user: LiveData<User> = Transformations.switchMap(_uid){ uid ->
        repositoryFB.getUserByUId(uid)
    }

    private val _recipe = MutableLiveData<Recipe>()
    val isRecipeAdd: LiveData<Boolean> = Transformations.switchMap(_recipe){
        repositoryFB.setRecipe(it)
    }

    fun getUserById(uid: String?){
        _uid.value = uid
    }

    fun setRecipe(recipe: Recipe){
        _recipe.value = recipe
    }

    fun addTags(tags: List<String>, chipValues: List<String>) {
        // chipValues must actually be an ArrayList, because any other List implementation makes
        // this cast throw.
        repositoryFB.addTags(tags, chipValues as ArrayList)
    }
}
