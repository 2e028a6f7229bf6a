/*
 * Starts whichever activity the manifest lists as the launcher, as a user's first tap would. It
 * prints the server address and every visible text, then draws the whole window into
 * target/start.png. NATIVE graphics mode makes drawing into the Bitmap produce real pixels.
 */
package pt.allelio.receitas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: the launcher activity of AndroidManifest.xml, with the server stand-in set as the app's server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun start() {
        TestKit.fresh()
        val app = TestKit.app
        val main = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0).single()
        val a = Robolectric.buildActivity(Class.forName(main.activityInfo.name).asSubclass(android.app.Activity::class.java)).setup().get()
        TestKit.idle()
        println("Server: " + Store.serverUrl(a))
        TestKit.texts(a).filter { it.isNotBlank() }.forEach(::println)
        val root = a.window.decorView
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start.png").absoluteFile
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $out")
    }
}
