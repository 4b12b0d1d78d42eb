/*
 * Collects app, build and device facts into an insertion-ordered map and joins them into a single
 * text, so the lines come out in the order they are added.
 */
package com.evdavik.recipe.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale
import java.util.TimeZone

object DeviceInfo {

    /**
     * App, system and device details, one "name: value" per line; with html the lines are
     * separated by <br> instead of new lines. A null context leaves out the app and screen
     * details.
     */
    fun getAllDeviceInfo(context: Context?, html: Boolean): String {
        // Values may be null, such as versionName, and print as "null".
        val info = linkedMapOf<String, Any?>()
        context?.let {
            info["App package"] = it.packageName
            try {
                val packageInfo = it.packageManager.getPackageInfo(it.packageName, 0)
                info["App version"] = packageInfo.versionName
                // From Android P (API 28) the long version code is used; earlier versions use the
                // deprecated int field.
                @Suppress("DEPRECATION")
                info["App version code"] =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // On failure only the version is marked unknown; the version code line is left
                // out.
                info["App version"] = "unknown"
            }
        }
        info["Android version"] = Build.VERSION.RELEASE
        info["API level"] = Build.VERSION.SDK_INT
        info["Build"] = Build.DISPLAY
        info["Manufacturer"] = Build.MANUFACTURER
        info["Brand"] = Build.BRAND
        info["Model"] = Build.MODEL
        info["Device"] = Build.DEVICE
        info["Product"] = Build.PRODUCT
        info["Hardware"] = Build.HARDWARE
        // Joined with ", ", for example "arm64-v8a, armeabi-v7a".
        info["ABIs"] = Build.SUPPORTED_ABIS.joinToString()
        context?.let {
            val metrics = it.resources.displayMetrics
            // For example "1080x2340 px, 440 dpi".
            info["Screen"] = "${metrics.widthPixels}x${metrics.heightPixels} px, ${metrics.densityDpi} dpi"
        }
        info["Locale"] = Locale.getDefault().toString()
        info["Time zone"] = TimeZone.getDefault().id
        // For example, with html false the lines look like "API level: 29", one per line.
        return info.entries.joinToString(if (html) "<br>" else "\n") { "${it.key}: ${it.value}" }
    }
}
