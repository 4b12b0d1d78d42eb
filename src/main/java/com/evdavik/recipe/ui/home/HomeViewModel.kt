/*
 * An empty ViewModel for the home screen that holds no state.
 */
package com.evdavik.recipe.ui.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {}
