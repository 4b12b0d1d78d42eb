// Stand-in for play-services-ads (com.google.android.gms.ads), which no registry serves: the
// video of the loaded ad, and no ad is ever loaded.
package com.google.android.gms.ads

class VideoController internal constructor() {

    private var callbacks: VideoLifecycleCallbacks? = null

    /**
     * Callbacks are stored but never called.
     */
    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks?) {
        this.callbacks = callbacks
    }

    fun hasVideoContent(): Boolean = false

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}
