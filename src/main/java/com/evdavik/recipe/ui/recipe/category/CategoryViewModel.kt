/*
 * Exposes recipe lists and user records for a category screen as LiveData backed by one
 * RecipeFirebaseRepository. Each public LiveData is a switchMap over a private MutableLiveData
 * trigger. Calling the matching get method stores its argument in that trigger, and switchMap then
 * calls the repository and moves observers onto the LiveData it returns. Until a trigger has been
 * set, its LiveData emits nothing. The set and remove methods call the repository directly and
 * update none of these streams themselves.
 */
package com.evdavik.recipe.ui.recipe.category

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class CategoryViewModel : ViewModel() {

    /**
     * This one repository instance, created with the ViewModel, serves every switchMap and write
     * below.
     */
    private val repositoryFB: RecipeFirebaseRepository = RecipeFirebaseRepository()

    /**
     * The four Boolean triggers are passed unchanged to their repository calls as the single
     * argument.
     */
    private val _newRecipe = MutableLiveData<Boolean>()

    private val _topRecipe = MutableLiveData<Boolean>()

    private val _recommendedRecipe = MutableLiveData<Boolean>()

    private val _quickRecipe = MutableLiveData<Boolean>()

    /**
     * Holds a tag string rather than a recipe, feeding the recipes query.
     */
    private val _recipe = MutableLiveData<String>()

    private val _recipeByUid = MutableLiveData<String>()

    private val _favouriteRecipe = MutableLiveData<List<String>>()

    private val _historyRecipe = MutableLiveData<List<String>>()

    private val _currentUser = MutableLiveData<String>()

    private val _user = MutableLiveData<String>()


    val newRecipe: LiveData<List<Recipe>> = Transformations.switchMap(_newRecipe) { t -> repositoryFB.getNewRecipeList(t) }

    val topRecipe: LiveData<List<Recipe>> = Transformations.switchMap(_topRecipe) { t -> repositoryFB.getTrendingRecipeList(t) }

    val recommendedRecipe: LiveData<List<Recipe>> = Transformations.switchMap(_recommendedRecipe) { t -> repositoryFB.getAllRecipeList(t) }

    val quickRecipe: LiveData<List<Recipe>> = Transformations.switchMap(_quickRecipe) { t -> repositoryFB.getQuickRecipeList(t) }

    /**
     * The second argument is fixed to false here, while ItemViewModel passes true for the same
     * call.
     */
    val recipes: LiveData<List<Recipe>> = Transformations.switchMap(_recipe) { t -> repositoryFB.getRecipeByRecipeTag(t,false) }

    val recipeByUid: LiveData<List<Recipe>> = Transformations.switchMap(_recipeByUid) { p -> repositoryFB.getRecipeByUid(p) }

    val favouriteRecipe: LiveData<List<Recipe>> = Transformations.switchMap(_favouriteRecipe) { t -> repositoryFB.getFavouriteRecipeList(t) }

    val historyRecipe: LiveData<List<Recipe>> = Transformations.switchMap(_historyRecipe) { t -> repositoryFB.getHistoryRecipeList(t) }

    /**
     * currentUser and user run the same lookup on separate triggers, so two different users can be
     * observed at once without one replacing the other.
     */
    val currentUser: LiveData<User> = Transformations.switchMap(_currentUser) { p -> repositoryFB.getUserByUId(p) }

    val user: LiveData<User> = Transformations.switchMap(_user) { p -> repositoryFB.getUserByUId(p) }



    /**
     * Each call re-runs the repository query, even with an unchanged value, because LiveData
     * dispatches every setValue. Since it uses setValue, it must be called on the main thread, as
     * must every other get method.
     */
    fun getNewRecipe(limit: Boolean?) {
        _newRecipe.value = limit
    }

    fun getTopRecipe(limit: Boolean?) {
        _topRecipe.value = limit
    }

    fun getRecommendedRecipe(limit: Boolean?) {
        _recommendedRecipe.value = limit
    }

    fun getQuickRecipeList(limit: Boolean?) {
        _quickRecipe.value = limit
    }

    fun getRecipeByRecipeTag(tag: String?)  {
        _recipe.value = tag
    }

    fun getRecipeByUid(id: String?)  {
        _recipeByUid.value = id
    }

    /**
     * The whole list goes to one repository call, and a new list replaces the previous query
     * rather than adding to it.
     */
    fun getFavouriteRecipeByUid(favouriteList: List<String>)  {
        _favouriteRecipe.value = favouriteList
    }

    fun getHistoryRecipeByUid(historyList: List<String>)  {
        _historyRecipe.value = historyList
    }

    fun getCurrentUser(uid: String?)  {
        _currentUser.value = uid
    }

    fun getUserById(uid: String?)  {
        _user.value = uid
    }

    /**
     * This is a one-way write with no result returned. Any change only shows up in the streams
     * above if the LiveData the repository returns reflects it.
     */
    fun setHistory(uid: String?, recipeId: String) {
        repositoryFB.setHistory(uid,recipeId)
    }

    fun setTotalView(uid: String?, recipeId: String) {
        repositoryFB.setTotalView(uid,recipeId)
    }

    fun setFavourite(uid: String?, recipeId: String) {
        repositoryFB.setFavourite(uid,recipeId)
    }

    fun removeFavourite(uid: String?, recipeId: String) {
        repositoryFB.removeFavourite(uid,recipeId)
    }
}
