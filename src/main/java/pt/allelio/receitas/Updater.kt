/*
 * Checks a remote JSON file for a newer build and installs its APK through a PackageInstaller
 * session. check throttles the fetch to once per 30 minutes and caches the parsed result in
 * latest, so later calls can report it without network. Both network jobs run on one shared
 * background thread, and every callback is posted to the main thread. install requires the
 * install-unknown-apps permission, streams the download into the session, then commits and leaves
 * the result to InstallReceiver.
 */
package pt.allelio.receitas

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Auto-update: a app descobre sozinha as versões novas. Consulta um ficheiro no site
 * (`version.json`, com `{versionCode, versionName, url, notas}`) e instala via PackageInstaller numa
 * sessão.
 */
object Updater {
    const val INFO_URL = "https://updates.example/version.json"

    data class Info(val code: Int, val name: String, val url: String, val notes: String)

    @Volatile var latest: Info? = null
        private set

    private val pool = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var checkedAt = 0L

    /** Procura atualizações (no máx. de 30 em 30 min) e, se houver uma mais nova, avisa a thread principal. */
    fun check(ctx: Context, onNew: (Info) -> Unit) {
        // A cached newer version is reported right away, on the caller's thread, and no request is
        // made.
        latest?.takeIf { it.code > BuildConfig.VERSION_CODE }?.let { onNew(it); return }
        // 30 * 60,000 ms = 1,800,000 ms between fetches.
        if (System.currentTimeMillis() - checkedAt < 30 * 60_000L) return
        // The timestamp is set before the request, so a failed fetch also waits 30 minutes before
        // the next try.
        checkedAt = System.currentTimeMillis()
        pool.execute {
            runCatching {
                // The t parameter changes once per minute, so requests in different minutes use
                // different URLs.
                val conn = (URL("$INFO_URL?t=${System.currentTimeMillis() / 60_000}").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; setRequestProperty("User-Agent", "PanYolk/${BuildConfig.VERSION_NAME}")
                }
                val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // A missing versionCode makes getInt throw, so runCatching fails, latest keeps its
                // old value and nothing is reported.
                Info(j.getInt("versionCode"), j.optString("versionName"), j.optString("url", "https://updates.example/PanYolk.apk"),
                    if (Lang.en) j.optString("notas_en", j.optString("notas")) else j.optString("notas"))
            }.onSuccess { info ->
                latest = info
                // latest is stored even when it is not newer, but onNew only fires for a higher
                // code.
                if (info.code > BuildConfig.VERSION_CODE) main.post { onNew(info) }
            }
        }
    }

    /**
     * Descarrega o APK e lança a instalação. O progresso chega (0-100) na thread principal;
     * -1 = "a instalar". Se faltar a permissão de instalar apps, abre as Settings para a pedir.
     */
    fun install(a: Activity, info: Info, progress: (Int) -> Unit, error: (String) -> Unit) {
        val pm = a.packageManager
        // Without this permission the session could not install, so the user is sent to Settings
        // and must call install again.
        if (!pm.canRequestPackageInstalls()) {
            a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
            error(tr("Permite \"Instalar apps desconhecidas\" para a PanYolk e toca outra vez em Atualizar.",
                     "Allow \"Install unknown apps\" for PanYolk, then tap Update again."))
            return
        }
        val ctx = a.applicationContext
        pool.execute {
            runCatching {
                val installer = pm.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    .apply { setAppPackageName(ctx.packageName) }
                val sessionId = installer.createSession(params)
                // A failed download abandons the session, so no staged data is left behind.
                installer.openSession(sessionId).use { session -> try {
                    val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15000; readTimeout = 30000; setRequestProperty("User-Agent", "PanYolk/${BuildConfig.VERSION_NAME}")
                    }
                    // Any non-200 status throws, so the catch below abandons the session and the
                    // failure callback runs.
                    if (conn.responseCode != 200) throw RuntimeException("HTTP ${conn.responseCode}")
                    // This is -1 when the server sends no length, which openWrite accepts as an
                    // unknown size.
                    val total = conn.contentLengthLong
                    session.openWrite("PanYolk.apk", 0, total).use { out ->
                        conn.inputStream.use { input ->
                            val buf = ByteArray(64 * 1024); var read: Int; var done = 0L; var lastPct = -1
                            while (input.read(buf).also { read = it } >= 0) {
                                out.write(buf, 0, read); done += read
                                // For example, 500,000 of 2,000,000 bytes gives 25. With an
                                // unknown total it stays at 0.
                                val pct = if (total > 0) (done * 100 / total).toInt() else 0
                                // Posting only on a change keeps it to at most 101 updates for a
                                // known length.
                                if (pct != lastPct) { lastPct = pct; main.post { progress(pct) } }
                            }
                        }
                        // The written bytes are flushed to storage before the session is
                        // committed.
                        session.fsync(out)
                    }
                    // Using sessionId as the request code gives each session its own
                    // PendingIntent. FLAG_MUTABLE lets the installer add result extras.
                    val replyTo = PendingIntent.getBroadcast(ctx, sessionId, Intent(ctx, InstallReceiver::class.java),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    session.commit(replyTo.intentSender) // o resultado chega ao InstallReceiver
                } catch (e: Exception) { session.abandon(); throw e } }
                // -1 only means the commit was handed off. Success or failure arrives later at
                // InstallReceiver.
                main.post { progress(-1) } // a instalar
            }.onFailure { e ->
                main.post { error(tr("Não foi possível descarregar a atualização", "Could not download the update") + " (${e.message ?: ""}).") }
            }
        }
    }
}
