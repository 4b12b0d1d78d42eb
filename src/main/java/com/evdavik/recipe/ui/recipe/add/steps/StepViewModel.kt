/*
 * An empty ViewModel with no state, fields or methods of its own.
 */
package com.evdavik.recipe.ui.recipe.add.steps

import androidx.lifecycle.ViewModel

class StepViewModel : ViewModel()
