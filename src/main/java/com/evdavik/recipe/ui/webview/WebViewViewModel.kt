/*
 * Holds no state; it only gives WebViewFragment a ViewModel type to obtain.
 */
package com.evdavik.recipe.ui.webview

import androidx.lifecycle.ViewModel

class WebViewViewModel : ViewModel() {

}
