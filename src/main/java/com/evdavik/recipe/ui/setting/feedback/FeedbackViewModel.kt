/*
 * Declares the feedback screen's view model, which has no members or state.
 */
package com.evdavik.recipe.ui.setting.feedback

import androidx.lifecycle.ViewModel

class FeedbackViewModel : ViewModel() {

}
