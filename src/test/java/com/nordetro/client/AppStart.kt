/*
 * Launches the app the way the system would. It resolves the manifest's launcher activity and
 * starts it through AppTest.start against the local ApiServer. It then prints that screen's class
 * and its non-blank visible texts, and draws its whole window into a PNG for inspection instead of
 * asserting anything.
 */
package com.nordetro.client

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the server stand-in and the app's launcher activity (from the
 * manifest) under Robolectric; prints the screen that opened and its texts, and writes
 * target/start-screen.png. Not part of the test run (see the pom's surefire excludes).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        println("server stand-in: ${server.baseUrl()}")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        println("screen: ${screen.javaClass.simpleName}")
        texts(screen).filter { it.isNotBlank() }.forEach { println("  $it") }
        val root: View = screen.window.decorView
        // Bitmap.createBitmap rejects a zero width or height, which a window that has not been
        // laid out would report, so each side is at least one pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
    }
}
