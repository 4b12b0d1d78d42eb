/*
 * Adds no members; carries just the title passed to NestedRecyclerViewModel.
 */
package com.evdavik.recipe.data.model

class EasyRecipeModel(title: String): NestedRecyclerViewModel(title)
