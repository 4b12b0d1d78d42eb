/*
 * Title-only subtype of NestedRecyclerViewModel; only its class differs from its siblings.
 */
package com.evdavik.recipe.data.model

class DinnerRecipeModel(title: String): NestedRecyclerViewModel(title)
