package pt.allelio.receitas

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ServerStub

/** Shared by the tests: the server stand-in on loopback, and ways to read and tap a screen. */
object TestKit {
    val stubDir: File by lazy { Files.createTempDirectory("stub").toFile() }
    private val stub by lazy { ServerStub.start(0, stubDir) }
    val base: String get() = "http://127.0.0.1:${stub.address.port}/api"

    val app get() = RuntimeEnvironment.getApplication()

    /** A clean start in Portuguese, pointed at the stand-in as the import screen's server field does. */
    fun fresh(lingua: String = "pt") {
        Store.resetCache(); Images.clear()
        Store.prefs(app).edit().putString("lingua", lingua).apply(); Lang.init(app)
        Store.saveServer(app, base, "chave")
    }

    /** A registered tester, so Home opens without the registration form. */
    fun registered(name: String = "Ana Lima") =
        Store.prefs(app).edit().putString("nome", name).putString("email", "ana@example.pt")
            .putBoolean("registado", true).putString("genero", "f").apply()

    /** What reached the stand-in's testers.php. */
    fun received(): List<String> = File(stubDir, "testers.jsonl").takeIf { it.exists() }?.readLines().orEmpty()

    private var mapped = false

    /** Sends the update site's https://updates.example/... to the stand-in (Updater.INFO_URL is fixed). */
    fun updatesAtStub() {
        if (mapped) return; mapped = true
        URL.setURLStreamHandlerFactory { proto ->
            if (proto != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host == "updates.example") URL("http", "127.0.0.1", stub.address.port, u.file).openConnection()
                    else throw java.io.IOException("no network here: $u")
            }
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for work that comes back from a thread. */
    fun until(what: String, cond: () -> Boolean) {
        repeat(400) { idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out: $what")
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(a: Activity): List<String> =
        views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun find(a: Activity, text: String): TextView =
        views(a.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
            ?: throw AssertionError("no \"$text\" in ${texts(a)}")

    /** Taps the view showing this text, or the nearest clickable parent, as a finger would. */
    fun tap(a: Activity, text: String) {
        var v: View = find(a, text)
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick(); idle()
    }

    fun described(a: Activity, desc: String): View =
        views(a.window.decorView).first { it.contentDescription?.toString() == desc }
}
