/*
 * Empty ViewModel that IngredientFragment obtains but never reads; it holds no state.
 */
package com.evdavik.recipe.ui.recipe.add.ingredients

import androidx.lifecycle.ViewModel

class IngredientViewModel : ViewModel()
