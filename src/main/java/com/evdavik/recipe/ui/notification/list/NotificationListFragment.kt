/*
 * Lists notifications in a grid and opens a preview when one is tapped. onViewCreated gets the
 * ViewModel, builds the layout manager and adapter, and observes the ViewModel's notification
 * LiveData. Each emission refills the adapter and rewrites the count label. The fragment itself is
 * the adapter's click listener, and onItemClicked hands the tapped Notification to the preview
 * screen in a navigation bundle.
 */
package com.evdavik.recipe.ui.notification.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Notification
import com.evdavik.recipe.util.adapter.NotificationAdapter
import com.evdavik.recipe.util.layoutManager.GridAutoLayoutManager

class NotificationListFragment : Fragment(),
    NotificationAdapter.OnItemClickListener,
    NotificationAdapter.OnItemLongClickListener {

    companion object {
        fun newInstance() = NotificationListFragment()
    }

    private lateinit var notificationListViewModel: NotificationListViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the view to the fragment machinery.
        return inflater.inflate(R.layout.notification_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        notificationListViewModel =
            ViewModelProviders.of(this).get(NotificationListViewModel::class.java)

        // 128 is passed to GridAutoLayoutManager as given. The span sizes below are counted
        // against whatever span count that manager uses.
        val gridLayoutManager = GridAutoLayoutManager(requireContext(), 128)
        // The first three items take one span, the rest take two
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position < 3) 1 else 2
            }
        })

        val adapter = NotificationAdapter(requireContext())
        // Observing with viewLifecycleOwner ties updates to the view's lifetime, so requireView()
        // inside the callback runs only while the view exists.
        notificationListViewModel.allNotification.observe(viewLifecycleOwner,
            Observer { notifications ->
                adapter.setNotification(notifications)

                // The label is plural only above one: 3 gives "3 Notifications", 1 gives "1
                // Notification", and an empty list gives "0 Notification".
                requireView().findViewById<TextView>(R.id.txtRecipeCount).text =
                    if (notifications.size > 1)
                        "${notifications.size} Notifications"
                    else
                        "${notifications.size} Notification"
            })

        adapter.setOnItemClickListener(this)
        adapter.setOnItemLongClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = gridLayoutManager

    }

    override fun onItemClicked(view: View, position: Int, notification: Notification) {
        val bundle = Bundle()
        // The "notification" key must match the one NotificationPreviewFragment reads back with
        // getParcelable.
        bundle.putParcelable("notification", notification)
        findNavController().navigate(
            R.id.action_nav_notification_list_to_nav_notification_preview,
            bundle
        )
    }

    override fun onItemLongClicked(view: View, position: Int, notification: Notification) {

    }

}
