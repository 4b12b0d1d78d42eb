// Stand-in for play-services-ads (com.google.android.gms.ads), which no registry serves.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
