/*
 * Shows one notification that arrives in the arguments bundle under "notification": its image is
 * loaded with Glide, and its title and description are set as text. Every view is filled once in
 * onViewCreated from that argument.
 */
package com.evdavik.recipe.ui.notification.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.evdavik.recipe.R
import com.evdavik.recipe.data.model.Notification

class NotificationPreviewFragment : Fragment() {

    companion object {
        private val TAG: String = NotificationPreviewFragment::class.java.simpleName

        fun newInstance(): NotificationPreviewFragment =
            NotificationPreviewFragment()
    }

    private lateinit var notificationPreviewViewModel: NotificationPreviewViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.notification_preview_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        notificationPreviewViewModel =
            ViewModelProviders.of(this).get(NotificationPreviewViewModel::class.java)

       // This is null when the fragment is opened without that argument. The safe calls below then
       // leave both texts empty and hand Glide a null model.
       val notification: Notification?  = arguments?.getParcelable("notification")

        // Any failed load shows img_background in place of the image.
        Glide.with(requireView().findViewById<ImageView>(R.id.imgNotification).context)
            .load(notification?.imgUrl)
            .error(R.drawable.img_background)
            .into(requireView().findViewById<ImageView>(R.id.imgNotification))

        // The text is copied from the argument once, so later changes to the notification do not
        // reach the screen.
        requireView().findViewById<TextView>(R.id.txtNotificationTitle).text =
            notification?.title
        requireView().findViewById<TextView>(R.id.txtNotificationDescription).text =
            notification?.description
    }


}
