/*
 * Exposes two LiveData tag lists, one with all tags and one with the top categories. Both are
 * taken once from a repository instance that is created with the view model.
 */
package com.evdavik.recipe.ui.home.category

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.evdavik.recipe.data.RecipeFirebaseRepository

class CategoryViewModel : ViewModel() {
    private val mRepositoryFB  = RecipeFirebaseRepository()
    val allTagList: LiveData<List<String>> = mRepositoryFB.getTagList()
    val topTagList: LiveData<List<String>> = mRepositoryFB.getTopCategoryList()
}
