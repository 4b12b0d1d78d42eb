/*
 * Subtype of NestedRecyclerViewModel carrying only the inherited title.
 */
package com.evdavik.recipe.data.model

class PreviousRecipeModel(title: String): NestedRecyclerViewModel(title)
