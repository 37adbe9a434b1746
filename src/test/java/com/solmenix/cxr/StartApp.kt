package com.solmenix.cxr

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command (see README): launches InitialActivity under Robolectric against the
 * stand-in server, waits for the first screen and leaves a screenshot of it in
 * target/start-screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        val activity = startApp()
        waitFor { activity.visibleFragment() != null }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Visible screen: ${activity.visibleFragment()!!.javaClass.simpleName}; screenshot: ${file.absolutePath}")
    }
}
