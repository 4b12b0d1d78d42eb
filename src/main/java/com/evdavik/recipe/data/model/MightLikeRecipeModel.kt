/*
 * Title-only subclass of NestedRecyclerViewModel; it declares no behaviour of its own.
 */
package com.evdavik.recipe.data.model

class MightLikeRecipeModel(title: String): NestedRecyclerViewModel(title)
