/*
 * Exposes the repository's notification list to the list fragment as LiveData. The list is
 * requested once, when the ViewModel is created.
 */
package com.evdavik.recipe.ui.notification.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Notification

class NotificationListViewModel : ViewModel() {

    private val repositoryFB =
        RecipeFirebaseRepository()

    val allNotification: LiveData<List<Notification>> = repositoryFB.getAllNotificationsList()

}
