/*
 * Subtype of NestedRecyclerViewModel that adds nothing beyond the inherited title.
 */
package com.evdavik.recipe.data.model

class BreakfastRecipeModel(title: String) : NestedRecyclerViewModel(title)
