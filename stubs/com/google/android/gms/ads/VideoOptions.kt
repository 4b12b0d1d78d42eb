// Stand-in for play-services-ads (com.google.android.gms.ads), which no registry serves.
package com.google.android.gms.ads

class VideoOptions private constructor(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true

        fun setStartMuted(startMuted: Boolean) = apply { this.startMuted = startMuted }

        fun build() = VideoOptions(startMuted)
    }
}
