/*
 * Shows the notification edit screen. onCreateView inflates notification_edit_fragment without
 * attaching it, and onActivityCreated then gets a NotificationEditViewModel scoped to this
 * fragment, so the same instance survives configuration changes.
 */
package com.evdavik.recipe.ui.notification.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.evdavik.recipe.R

class NotificationEditFragment : Fragment() {

    companion object {
        fun newInstance() = NotificationEditFragment()
    }

    private lateinit var viewModel: NotificationEditViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.notification_edit_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // viewModel is lateinit, so any read before this line throws.
        viewModel = ViewModelProviders.of(this).get(NotificationEditViewModel::class.java)
    }

}
