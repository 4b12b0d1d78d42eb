/*
 * Subtype of NestedRecyclerViewModel that keeps only the inherited title.
 */
package com.evdavik.recipe.data.model

class NewRecipeModel(title: String) : NestedRecyclerViewModel(title)
