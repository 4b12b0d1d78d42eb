/*
 * Exposes the home screen's recipe, post, user and history data as LiveData for the UI to observe,
 * and forwards user actions on a recipe to RecipeFirebaseRepository. Most streams are requested
 * from the repository once, when the ViewModel is built. The user and history streams stay empty
 * until their setter is called. After that, each new input swaps in a fresh repository query
 * through switchMap.
 */
package com.evdavik.recipe.ui.home.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Post
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class MainViewModel : ViewModel() {
    /**
     * Owned by this ViewModel, so every stream below comes from the same repository instance and
     * is kept across configuration changes for as long as the ViewModel lives.
     */
    private val repositoryFB = RecipeFirebaseRepository()
    val allRecipeFb: LiveData<List<Recipe>> = repositoryFB.getAllRecipeList(false)
    val newRecipeFb: LiveData<List<Recipe>> = repositoryFB.getNewRecipeList(true)
    val topTrendingRecipeFb: LiveData<List<Recipe>> = repositoryFB.getTrendingRecipeList(true)
    /**
     * Same query method as allRecipeFb; the two streams differ only in the boolean flag passed.
     */
    val recommendedRecipeFb: LiveData<List<Recipe>> = repositoryFB.getAllRecipeList(true)
    val kitchenStoryRecipeFb: LiveData<List<Post>> = repositoryFB.getAllPost(true)
    val easyRecipe:LiveData<List<Recipe>> = repositoryFB.getRecipeByRecipeTag("easy",true)
    val quickRecipe:LiveData<List<Recipe>> = repositoryFB.getQuickRecipeList(true)
    val dinnerRecipeFb:LiveData<List<Recipe>> = repositoryFB.getRecipeByRecipeTag("dinner",true)
    val breakfastRecipeFb:LiveData<List<Recipe>> = repositoryFB.getRecipeByRecipeTag("breakfast",true)
    val healthyRecipeFb:LiveData<List<Recipe>> = repositoryFB.getRecipeByRecipeTag("healthy",true)
    val vegetarianRecipeFb:LiveData<List<Recipe>> = repositoryFB.getRecipeByRecipeTag("vegetarian",true)
    val allPostList: LiveData<List<Post>> = repositoryFB.getAllPost(false)
    /**
     * A separate call from kitchenStoryRecipeFb even though both pass true, so the two are
     * independent streams.
     */
    val allPostListWithLimit: LiveData<List<Post>> = repositoryFB.getAllPost(true)

    private var _uid = MutableLiveData<String>()
    /**
     * Emits nothing until getUserById sets a uid. Each new value calls getUserByUId again, and
     * switchMap stops forwarding the previous source.
     */
    val user: LiveData<User> = Transformations.switchMap(_uid) { uid -> repositoryFB.getUserByUId(uid) }
    /**
     * Assigning value is a main-thread-only setter, so call this from the UI thread.
     */
    fun getUserById(uid: String?) { _uid.value = uid }

    private var _historyRecipe = MutableLiveData<List<String>>()
    /**
     * Each new id list triggers a fresh getHistoryRecipeList call, even if the list is equal to
     * the previous one, because setting value always dispatches.
     */
    val historyRecipe :LiveData<List<Recipe>> = Transformations.switchMap(_historyRecipe) { historyList -> repositoryFB.getHistoryRecipeList(historyList) }
    fun getHistoryRecipeByUid(historyList:List<String>){_historyRecipe.value = historyList}


    /**
     * These writes return nothing; the uid may be null and is forwarded unchanged.
     */
    fun setHistory(uid: String?,recipeId: String){repositoryFB.setHistory(uid, recipeId)}
    fun setTotalView(uid: String?,recipeId: String){repositoryFB.setTotalView(uid, recipeId)}
    fun setFavourite(uid: String?,recipeId: String){repositoryFB.setFavourite(uid, recipeId)}
    fun removeFavourite(uid: String?,recipeId: String){repositoryFB.removeFavourite(uid, recipeId)}
}
