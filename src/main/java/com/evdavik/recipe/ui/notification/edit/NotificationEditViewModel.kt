/*
 * An empty ViewModel that the edit fragment requests by class.
 */
package com.evdavik.recipe.ui.notification.edit

import androidx.lifecycle.ViewModel

class NotificationEditViewModel : ViewModel()
