/*
 * Subtype of NestedRecyclerViewModel with no fields of its own beyond title.
 */
package com.evdavik.recipe.data.model

class KitchenStoryRecipeModel(title: String): NestedRecyclerViewModel(title)
