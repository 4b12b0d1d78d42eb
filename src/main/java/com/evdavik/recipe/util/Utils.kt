package com.evdavik.recipe.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object Utils {

    /**
     * A chooser for the given send intent that lists only mail apps (those that handle mailto:),
     * each getting a copy of the intent. Falls back to the plain chooser when no mail app is found.
     */
    fun createEmailOnlyChooserIntent(context: Context, source: Intent, chooserTitle: CharSequence): Intent {
        val mailApps = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0
        )
        // Each mail app gets its own copy of the source intent, pinned to its package.
        val intents = mailApps.map { Intent(source).setPackage(it.activityInfo.packageName) }
        if (intents.isEmpty()) {
            return Intent.createChooser(source, chooserTitle)
        }
        // The first mail app is the chooser's target and the rest go in as initial intents, so
        // each is listed once.
        val chooser = Intent.createChooser(intents.first(), chooserTitle)
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.drop(1).toTypedArray())
        return chooser
    }
}
