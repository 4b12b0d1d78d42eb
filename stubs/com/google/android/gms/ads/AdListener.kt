// Stand-in for play-services-ads (com.google.android.gms.ads), which no registry serves.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
}
