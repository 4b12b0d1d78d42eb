package com.evdavik.recipe

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (not a test: run it with the README's start
 * command). It does the host's part only: boots the real App, launches MainActivity as the launcher
 * does, starts each activity of the app that the one in front starts, as the system would, and
 * writes a PNG of the window that ends up in front to target/start.png (or -Dstart.png=FILE).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var front = launch(MainActivity::class.java, launcher)
        // Follows each activity the front one starts until none is left.
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            // An intent without a component is skipped and not resolved.
            val component = next.component ?: continue
            // Activities of other packages are not launched; only this app's own are.
            if (component.packageName != front.packageName) continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<out Activity>
            front = launch(type, next)
        }
        // Lets posted layout and drawing work finish before the window is captured.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val view = front.window.decorView
        // createBitmap throws when the window has a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.png") ?: "target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: ${front.javaClass.simpleName} in front, window written to ${file.absolutePath}")
    }

    /** As the system does, an activity that finishes in onCreate goes straight to onDestroy. */
    private fun launch(type: Class<out Activity>, intent: Intent): Activity {
        val controller = Robolectric.buildActivity(type, intent).create()
        // A finishing activity is destroyed directly and skips start and resume.
        if (controller.get().isFinishing) return controller.destroy().get()
        // visible attaches the window, which gives the decor view a size to draw.
        return controller.start().postCreate(null).resume().visible().get()
    }
}
