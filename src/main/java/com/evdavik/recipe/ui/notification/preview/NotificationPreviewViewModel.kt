/*
 * Exposes the repository's full notification list as LiveData. The list is requested once, when
 * this fragment-scoped ViewModel is created.
 */
package com.evdavik.recipe.ui.notification.preview

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.evdavik.recipe.data.RecipeFirebaseRepository
import com.evdavik.recipe.data.model.Notification

class NotificationPreviewViewModel : ViewModel() {

    private val repositoryFB =
        RecipeFirebaseRepository()

    val allNotification: LiveData<List<Notification>> = repositoryFB.getAllNotificationsList()
}
