package pt.allelio.receitas

import android.content.Intent
import android.content.pm.PackageInstaller
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs that reach the server stand-in: import, the outgoing queue and the in-app update. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app get() = TestKit.app
    @Before fun setUp() { TestKit.fresh(); TestKit.registered() }

    private fun import(intent: Intent) = Robolectric.buildActivity(ImportActivity::class.java, intent).setup().get()
    /**
     * Builds the intent that another app sends when it shares plain text.
     */
    private fun send(text: String) = Intent(app, ImportActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test fun sharedLinkBecomesPendingThenTheImportedRecipe() {
        val stars = Stars.total(app)
        // create() alone already stores the recipe as pending, with its link, before any server
        // answer.
        val a = Robolectric.buildActivity(ImportActivity::class.java, send("Arroz de pato\n300 g arroz\n1 pato\nCoza o pato 40 minutos.\nhttps://youtu.be/pato1")).create().get()
        val pending = Store.imported(app).single()
        assertTrue(pending.pending); assertEquals("https://youtu.be/pato1", pending.video)
        // When the import arrives, the screen opens the recipe and finishes.
        TestKit.until("recipe opened") { a.isFinishing }
        assertEquals(pending.id, shadowOf(a).nextStartedActivity.getStringExtra("id"))
        val r = Store.find(app, pending.id)!!
        assertFalse(r.pending); assertTrue(r.imported)
        assertEquals("Arroz de pato", r.title); assertEquals(listOf("Coza o pato 40 minutos."), r.steps)
        // The shared lines become the title, one step and two items, "300 g arroz" and "1 pato";
        // the second has no unit.
        assertEquals(listOf(Item(300.0, null, "g", "arroz"), Item(1.0, null, null, "pato")), r.allItems)
        assertEquals(stars + 10, Stars.total(app)); assertTrue("importou" in Stars.medals(app))
    }

    @Test fun noLinkIsRefusedAndAFailureStaysPendingUntilRetried() {
        val a = import(send("Só texto, sem link"))
        // Text with no http link is refused before anything is saved.
        TestKit.tap(a, "Importar")
        assertTrue(TestKit.texts(a).contains("Cola o link de um vídeo (http…).")); assertTrue(Store.imported(app).isEmpty())
        // Nothing listens on port 9 of the loopback here, so the next import fails.
        Store.saveServer(app, "http://127.0.0.1:9/api", "")
        val b = import(send("https://www.tiktok.com/@ana/video/1"))
        TestKit.until("failure shown") { TestKit.texts(b).contains("Tentar outra vez") }
        val id = Store.imported(app).single().also { assertTrue(it.pending) }.id
        // Reopening by "id" shows the pending entry with its link filled in; the second field
        // holds the server address.
        val c = import(Intent(app, ImportActivity::class.java).putExtra("id", id))
        assertTrue(TestKit.texts(c).any { it.startsWith("A aguardar importação · ") })
        val fields = TestKit.views(c.window.decorView).filterIsInstance<android.widget.EditText>()
        assertEquals("https://www.tiktok.com/@ana/video/1", fields[0].text.toString())
        fields[1].setText(TestKit.base); TestKit.tap(c, "Guardar servidor")
        TestKit.tap(c, "Importar")
        TestKit.until("imported on retry") { c.isFinishing }
        assertEquals("Receita de www.tiktok.com", Store.find(app, id)!!.title)
        // The retry fills in the same entry instead of adding another.
        assertEquals(1, Store.imported(app).size)
    }

    @Test fun queueDropsDeliveredOrRefusedItemsAndKeepsTheRest() {
        val seen = mutableListOf<String>()
        // Each text gets its own status code: 200 counts as delivered, 404 as refused, and 429 and
        // 503 as to be kept.
        val codes = mapOf("a" to 200, "b" to 404, "c" to 429, "d" to 503)
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val t = JSONObject(String(ex.requestBody.readAllBytes())).getString("texto")
                synchronized(seen) { seen += t }; ex.sendResponseHeaders(codes.getValue(t), -1); ex.close()
            }
            start()
        }
        Store.saveServer(app, "http://127.0.0.1:9", "")
        // With nothing listening, item "a" stays queued.
        Store.sendFeedback(app, "a", 0, "x"); Thread.sleep(300)
        assertEquals(1, Store.pending(app))
        Store.saveServer(app, "http://127.0.0.1:${srv.address.port}", "")
        for (t in listOf("b", "c", "d")) Store.sendFeedback(app, t, 0, "x")
        // flush is called on every check. The queue settles at the two items answered 429 and 503,
        // after every text has reached the server at least once.
        TestKit.until("a and b delivered") { Store.flush(app); Store.pending(app) == 2 && synchronized(seen) { seen.containsAll(codes.keys) } }
        val home = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The home screen reports how many items are still queued.
        assertTrue(TestKit.texts(home).contains("2 envios à espera de ligação ao servidor."))
        srv.stop(0)
    }

    @Test fun newerVersionShowsTheCardAndInstallsThroughASession() {
        // The version file announces build 48 with notes and an APK address, and 200 000 bytes of
        // patterned data serve as the download.
        File(TestKit.stubDir, "version.json").writeText("""{"versionCode": 48, "versionName": "0.1.48", "url": "https://updates.example/app.apk", "notas": "Mais receitas"}""")
        File(TestKit.stubDir, "app.apk").writeBytes(ByteArray(200_000) { it.toByte() })
        TestKit.updatesAtStub()
        // checkedAt is set to 0 through reflection so that the version check runs on this start.
        Updater::class.java.getDeclaredField("checkedAt").apply { isAccessible = true }.setLong(Updater, 0L)
        val a = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        TestKit.until("update card") { TestKit.texts(a).contains("Mais receitas") }
        assertTrue(TestKit.texts(a).any { it.startsWith("Há uma versão nova") && it.endsWith("(0.1.48)") })
        TestKit.tap(a, "Atualizar")
        // Without permission to install packages, Atualizar opens the unknown-sources setting and
        // shows a hint.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertTrue(TestKit.texts(a).any { it.startsWith("Permite \"Instalar apps desconhecidas\"") })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        TestKit.tap(a, "Atualizar")
        TestKit.until("download done") { TestKit.texts(a).contains("Pronto. Confirma a instalação no ecrã do Android.") }
        // The download ends in exactly one PackageInstaller session, for this app's own package.
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)

        // The receiver is called directly with installer statuses. Pending user action starts the
        // enclosed confirm intent, and failure shows a toast with the status message.
        val receiver = InstallReceiver()
        val ui = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, ui))
        assertEquals(ui.action, shadowOf(app).nextStartedActivity.action)
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço"))
        assertEquals("A atualização não foi instalada (sem espaço)", ShadowToast.getTextOfLatestToast())
    }
}
