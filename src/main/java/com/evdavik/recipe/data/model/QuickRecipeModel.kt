/*
 * Adds no members; only the title passed to NestedRecyclerViewModel is stored.
 */
package com.evdavik.recipe.data.model

class QuickRecipeModel(title: String): NestedRecyclerViewModel(title)
