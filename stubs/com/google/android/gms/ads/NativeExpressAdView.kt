// Stand-in for play-services-ads (com.google.android.gms.ads), an ad service that no registry
// serves: an ad slot usable from an XML layout that loads no ad, so it shows nothing and never
// calls its AdListener, with the members the app calls.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class NativeExpressAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var videoOptions: VideoOptions? = null

    val videoController = VideoController()

    var adListener: AdListener? = null

    /** There is no ad service to ask: nothing is loaded. */
    fun loadAd(adRequest: AdRequest) {}

    /** With no ad there is no content: wrap_content takes no room. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec))
    }
}
