/*
 * Empty subtype of NestedRecyclerViewModel; its only data is the inherited title.
 */
package com.evdavik.recipe.data.model

class HealthyRecipeModel(title: String): NestedRecyclerViewModel(title)
