/*
 * Turns a shared video link into a recipe. The link, from ACTION_SEND text or the pasted field, is
 * saved at once as a pending imported recipe, then sent with the shared text to the server's
 * importar.php on a background thread. The recipe that comes back replaces the pending one under
 * the same id and opens in RecipeActivity; a failure keeps it pending with the reason and offers a
 * retry. Opened with the "id" of a pending recipe, it shows that link and its state. The server
 * address and key are set here too.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/** Importar uma receita a partir do link de um vídeo partilhado para a app. */
class ImportActivity : Activity() {
    private var id: String? = null
    private var shared = ""
    private lateinit var link: EditText
    private lateinit var status: TextView
    private lateinit var go: TextView
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pending = Store.find(this, intent.getStringExtra("id"))?.takeIf { it.pending }
        id = pending?.id
        shared = intent.getStringExtra(Intent.EXTRA_TEXT) ?: pending?.json?.optString("texto").orEmpty()

        val sv = ScrollView(this).apply { setBackgroundColor(Color.WHITE) }
        val col = vbox(14).apply { setPadding(dp(24), dp(24), dp(24), dp(32)) }
        sv.addView(col)
        col.addView(hbox(12).apply {
            addView(roundButton(R.drawable.ic_close, tr("Fechar", "Close"), SOFT, INK) { finish() })
            addView(text(tr("Importar receita", "Import a recipe"), 22f, INK, 800, 1), lp(0, WRAP_CONTENT, 1f))
        })
        col.addView(text(tr("No YouTube, Instagram ou TikTok, toca em Partilhar › $APP_NAME, ou cola aqui o link do vídeo.",
            "On YouTube, Instagram or TikTok, tap Share › $APP_NAME, or paste the video link here."), 15f, MUTED))
        link = field(tr("Link do vídeo", "Video link"), pending?.video ?: linkIn(shared).orEmpty())
        col.addView(link, lp(MATCH_PARENT, dp(52)))
        status = text(pending?.let { waiting(it.json.optString("erro")) } ?: "", 14f, MUTED)
        col.addView(status)
        go = text(tr("Importar", "Import"), 16f, Color.WHITE, 700).apply {
            gravity = Gravity.CENTER; bg(0xFF8A5650.toInt(), 27, ripple = true); setOnClickListener { start() }
        }
        col.addView(go, lp(MATCH_PARENT, dp(54)))

        col.addView(text(tr("Servidor", "Server"), 13f, MUTED, 700).apply { setPadding(0, dp(16), 0, 0) })
        val server = field("https://…", Store.serverUrl(this))
        val key = field(tr("Chave", "Key"), Store.serverKey(this))
        col.addView(server, lp(MATCH_PARENT, dp(52))); col.addView(key, lp(MATCH_PARENT, dp(52)))
        col.addView(pill(tr("Guardar servidor", "Save server"), INK, SOFT, size = 14f) {
            Store.saveServer(this, server.text.toString(), key.text.toString())
            toast(tr("Servidor guardado", "Server saved"))
        }, lp(WRAP_CONTENT, WRAP_CONTENT))

        setContentView(sv)
        edgeToEdge(true) { t, b -> col.setPadding(dp(24), t + dp(24), dp(24), dp(32) + b) }
        // Um link partilhado para a app entra logo na fila de importação.
        if (intent.action == Intent.ACTION_SEND && link.text.isNotBlank()) start()
    }

    private fun start() {
        val url = linkIn(link.text.toString())
            ?: run { status.text = tr("Cola o link de um vídeo (http…).", "Paste a video link (http…)."); return }
        val rid = id ?: "importada-${System.currentTimeMillis()}"
        id = rid
        val pending = JSONObject().put("id", rid).put("video", url).put("texto", shared)
            .put("importada", true).put("pendente", true).put("importada_em", System.currentTimeMillis())
        Store.saveImported(this, pending)
        status.text = tr("A importar…", "Importing…")
        go.isEnabled = false
        val app = applicationContext
        thread {
            val result = runCatching {
                val c = (URL("${Store.serverUrl(app)}/importar.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 15_000; readTimeout = 120_000
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("X-App", APP_NAME.lowercase())
                    setRequestProperty("X-Lingua", if (Lang.en) "en" else "pt")
                    setRequestProperty("X-Chave", Store.serverKey(app))
                    outputStream.use { it.write(JSONObject().put("link", url).put("texto", shared).toString().toByteArray()) }
                }
                val body = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                    .reader().buffered().use { it.readText() }
                val j = JSONObject(body)
                if (!j.optBoolean("ok", false)) throw Exception(j.optString("erro", "HTTP ${c.responseCode}"))
                j.getJSONObject("receita").put("id", rid).put("video", url).put("importada", true)
                    .put("pendente", false).put("importada_em", System.currentTimeMillis())
            }
            main.post {
                go.isEnabled = true
                result.onSuccess { o ->
                    Store.saveImported(app, o)
                    Stars.onImported(app, rid)
                    startActivity(Intent(this, RecipeActivity::class.java).putExtra("id", rid))
                    finish()
                }.onFailure { e ->
                    val why = e.message ?: tr("Sem ligação ao servidor.", "No connection to the server.")
                    Store.saveImported(app, pending.put("erro", why))
                    status.text = waiting(why)
                    go.text = tr("Tentar outra vez", "Try again")
                }
            }
        }
    }

    /** The pending state, with the reason of the last failure when there is one. */
    private fun waiting(why: String) = tr("A aguardar importação", "Waiting to import") + if (why.isBlank()) "" else " · $why"

    private fun linkIn(t: String) = Regex("https?://\\S+").find(t)?.value

    private fun field(hint: String, value: String) = EditText(this).apply {
        this.hint = hint; setText(value); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        setSingleLine(true); textSize = 16f; setTextColor(INK); setHintTextColor(0xFF8C8681.toInt())
        setPadding(dp(14), 0, dp(14), 0); bg(SOFT, 14)
    }
}
