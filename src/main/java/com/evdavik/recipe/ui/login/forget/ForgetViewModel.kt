/*
 * Holds no state or logic; ForgetFragment obtains it through ViewModelProviders.
 */
package com.evdavik.recipe.ui.login.forget

import androidx.lifecycle.ViewModel

class ForgetViewModel : ViewModel() {

}
