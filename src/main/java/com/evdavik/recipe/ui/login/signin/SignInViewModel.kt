/*
 * A ViewModel with no state or methods of its own.
 */
package com.evdavik.recipe.ui.login.signin

import androidx.lifecycle.ViewModel

class SignInViewModel : ViewModel() {

}
