/*
 * A ViewModel with no state or methods of its own.
 */
package com.evdavik.recipe.ui.login.signup

import androidx.lifecycle.ViewModel

class SignUpViewModel : ViewModel() {

}
