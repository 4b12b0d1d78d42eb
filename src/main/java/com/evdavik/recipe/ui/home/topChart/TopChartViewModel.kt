/*
 * Backs a top-chart screen with one list of top tags and ten independent recipe slots, each filled
 * with top-rated recipes for a tag chosen by the caller. The tag list is requested once, when the
 * ViewModel is built. Each slot is a private MutableLiveData trigger feeding a switchMap. The slot
 * emits nothing until its getPosN setter receives a tag, and it re-queries the repository each
 * time a tag is set. A separate trigger resolves the current user the same way, and four
 * pass-through methods send recipe actions to the repository.
 */
package com.evdavik.recipe.ui.home.topChart

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Recipe
import com.evdavik.recipe.data.model.User

class TopChartViewModel : ViewModel(){
    /**
     * Single repository instance shared by every stream and write method in this ViewModel.
     */
    private val repositoryFB = RecipeFirebaseRepository()

    /**
     * Fire-and-forget writes with no return value; a null uid is passed through as is.
     */
    fun setHistory(uid: String?,recipeId: String){repositoryFB.setHistory(uid, recipeId)}
    fun setTotalView(uid: String?,recipeId: String){repositoryFB.setTotalView(uid, recipeId)}
    fun setFavourite(uid: String?,recipeId: String){repositoryFB.setFavourite(uid, recipeId)}
    fun removeFavourite(uid: String?,recipeId: String){repositoryFB.removeFavourite(uid, recipeId)}

    /**
     * Loaded at construction rather than on demand, unlike the slot and user streams below.
     */
    val topTagList: LiveData<List<String>> = repositoryFB.getTopCategoryList()

    private var _currentUser = MutableLiveData<String>()
    /**
     * Stays silent until getCurrentUser is called; a later uid replaces the observed user source.
     */
    val currentUser:LiveData<User> = Transformations.switchMap(_currentUser) { uid -> repositoryFB.getUserByUId(uid) }
    fun getCurrentUser(uid: String?){ _currentUser.value = uid }

    /**
     * Slots 1 to 10 follow the same pattern, all passing false as the second argument. Setting one
     * slot's tag never affects another slot. Calling a setter again with the same tag still runs a
     * new query, since setting value always dispatches.
     */
    private var _pos1 = MutableLiveData<String>()
    val pos1:LiveData<List<Recipe>> = Transformations.switchMap(_pos1) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    /**
     * Sets value on the trigger, so this must run on the main thread.
     */
    fun getPos1(tag: String?){ _pos1.value = tag }

    private var _pos2 = MutableLiveData<String>()
    val pos2:LiveData<List<Recipe>> = Transformations.switchMap(_pos2) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos2(tag: String?){ _pos2.value = tag }

    private var _pos3 = MutableLiveData<String>()
    val pos3:LiveData<List<Recipe>> = Transformations.switchMap(_pos3) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos3(tag: String?){ _pos3.value = tag }

    private var _pos4 = MutableLiveData<String>()
    val pos4:LiveData<List<Recipe>> = Transformations.switchMap(_pos4) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos4(tag: String?){ _pos4.value = tag }

    private var _pos5 = MutableLiveData<String>()
    val pos5:LiveData<List<Recipe>> = Transformations.switchMap(_pos5) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos5(tag: String?){ _pos5.value = tag }

    private var _pos6 = MutableLiveData<String>()
    val pos6:LiveData<List<Recipe>> = Transformations.switchMap(_pos6) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos6(tag: String?){ _pos6.value = tag }

    private var _pos7 = MutableLiveData<String>()
    val pos7:LiveData<List<Recipe>> = Transformations.switchMap(_pos7) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos7(tag: String?){ _pos7.value = tag }

    private var _pos8 = MutableLiveData<String>()
    val pos8:LiveData<List<Recipe>> = Transformations.switchMap(_pos8) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos8(tag: String?){ _pos8.value = tag }

    private var _pos9 = MutableLiveData<String>()
    val pos9:LiveData<List<Recipe>> = Transformations.switchMap(_pos9) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos9(tag: String?){ _pos9.value = tag }

    private var _pos10 = MutableLiveData<String>()
    /**
     * The last slot: a view needing more than ten tag slots would need another trigger, stream and
     * setter added here.
     */
    val pos10:LiveData<List<Recipe>> = Transformations.switchMap(_pos10) { tag -> repositoryFB.getTopRatedRecipeListByTag(tag,false) }
    fun getPos10(tag: String?){ _pos10.value = tag }
}
