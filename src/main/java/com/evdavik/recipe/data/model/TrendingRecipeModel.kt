/*
 * A NestedRecyclerViewModel subtype that only passes the title on.
 */
package com.evdavik.recipe.data.model

class TrendingRecipeModel(title: String): NestedRecyclerViewModel(title)
