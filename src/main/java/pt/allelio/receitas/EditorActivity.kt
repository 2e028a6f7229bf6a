/*
 * Turns pasted text into a JSON array of ingredient groups, each with "grupo" (a name or JSON
 * null) and "itens". Each non-empty line, stripped of a leading "-" or "•", becomes one item with
 * "quantidade", "unidade" and "ingrediente", read with a leading-quantity regex and the UNITS
 * list. A line ending in ":" closes the current group and opens a named one.
 */
package pt.allelio.receitas

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Unidades reconhecidas no início do texto do ingrediente (as mais longas
// antes das mais curtas que são seu prefixo).
private val UNITS = listOf("kg", "g", "ml", "cl", "dl", "l",
    "colheres de sopa", "colher de sopa", "colheres de chá", "colher de chá", "c. sopa",
    "c. chá", "chávenas", "chávena", "copos", "copo", "latas", "lata", "dentes", "dente",
    "fatias", "fatia", "pitada", "un")

/**
 * Converte texto livre (uma linha por ingrediente) em grupos de ingredientes.
 * Linhas terminadas em ":" abrem um novo grupo.
 */
fun parseIngredients(text: String): JSONArray {
    val out = JSONArray()
    var group: String? = null
    var items = JSONArray()
    val fractions = mapOf("½" to 0.5, "¼" to 0.25, "¾" to 0.75)
    // Alternatives run from longest to shortest: "1 1/2", then "3/4", then an integer or decimal,
    // then a single unicode fraction; group 2 holds the rest of the line.
    val re = Regex("^(\\d+\\s+\\d+/\\d+|\\d+/\\d+|\\d+(?:[.,]\\d+)?|[½¼¾])\\s*(.*)$")

    // Fecha o grupo atual, se tiver itens ou nome
    fun flush() {
        // A leading unnamed group with no items is dropped, but a named heading with no items is
        // still kept.
        if (items.length() > 0 || group != null)
            out.put(JSONObject().put("grupo", group ?: JSONObject.NULL).put("itens", items))
    }

    for (raw in text.lines()) {
        val line = raw.trim().removePrefix("-").removePrefix("•").trim()
        if (line.isEmpty()) continue
        if (line.endsWith(":")) {
            flush()
            group = line.dropLast(1).trim()
            items = JSONArray()
            continue
        }
        val o = JSONObject()
        val m = re.find(line)
        val lower = line.lowercase(Locale.ROOT)
        // Checked before the quantity: "sal q.b." gives ingrediente "sal", unidade "q.b." and a
        // null quantity.
        if (lower.endsWith(" q.b.") || lower.endsWith(" qb")) {
            o.put("quantidade", JSONObject.NULL).put("unidade", "q.b.")
                .put("ingrediente", line.substringBeforeLast(" ").trim())
        } else if (m != null) {
            val q = m.groupValues[1]
            // Frações unicode, "1 1/2", "3/4" ou decimais com vírgula/ponto
            val qty = fractions[q] ?: if (q.contains("/")) {
                // "1 1/2" splits on any whitespace into "1" and "1/2" and sums to 1.5.
                q.split(Regex("\\s+")).filter { !it.isBlank() }.sumOf { p ->
                    if (p.contains("/"))
                        p.substringBefore("/").toDouble() / p.substringAfter("/").toDouble()
                    else p.toDouble()
                }
            } else q.replace(',', '.').toDouble()
            var name = m.groupValues[2].trim()
            // A unit must be followed by a space: "200 g de farinha" gives unit "g" and, after
            // removing "de ", name "farinha".
            val unit = UNITS.firstOrNull { name.lowercase(Locale.ROOT).startsWith("$it ") }
            if (unit != null)
                name = name.substring(unit.length).trim().removePrefix("de ").trim()
            o.put("quantidade", qty).put("unidade", unit ?: JSONObject.NULL)
                .put("ingrediente", name.ifEmpty { line })
        } else {
            o.put("quantidade", JSONObject.NULL).put("unidade", JSONObject.NULL)
                .put("ingrediente", line)
        }
        items.put(o)
    }
    flush()
    return out
}

/*
 * Builds, in code, a form for creating a new recipe of your own or editing one already marked as
 * own, prefilled from the stored Recipe when the intent's id finds one. Section, skillet and diet
 * choices live in fields that chip clicks update, while the text fields are read only when saving.
 * Photos from the gallery and from the server's generator both go through setPhoto on a background
 * thread, which shrinks the image, writes a temporary JPEG in the cache and sets photoChanged.
 * save turns the fields into a JSON object laid over the existing one, copies the temporary photo
 * into place, stores the recipe, then opens RecipeActivity and closes the editor. Leaving without
 * saving deletes the temporary photo.
 */

/**
 * Criar e editar receitas tuas. As tuas receitas ficam marcadas com "minha": true.
 *
 * A foto escolhe-se por galeria ou gera-se com IA (foto.php do servidor).
 */
class EditorActivity : Activity() {

    /**
     * Null both for a new recipe and when the id names a recipe that isn't own, so such a recipe
     * is never overwritten.
     */
    private var existing: Recipe? = null
    /**
     * Fixed in onCreate and used both as the saved JSON "id" and as the photo file name
     * fotos/<id>.jpg.
     */
    private var id: String = ""
    /**
     * Set only after setPhoto has written tmpPhoto. save needs this flag and the file to exist, so
     * a recipe keeps its old photo when no new one was chosen.
     */
    private var photoChanged = false

    private lateinit var title: EditText
    private lateinit var servings: EditText
    private lateinit var prep: EditText
    private lateinit var cook: EditText
    private lateinit var ingredients: EditText
    private lateinit var steps: EditText
    private lateinit var tip: EditText
    private lateinit var kcal: EditText
    private lateinit var protein: EditText
    private lateinit var carbs: EditText
    private lateinit var fat: EditText
    private lateinit var cost: EditText
    private lateinit var photo: ImageView
    private lateinit var photoHint: TextView
    private lateinit var aiBtn: TextView

    /**
     * Defaults to "Carne" for a new recipe. The skillet flag is kept apart because "Skillet" is
     * left out of the section chips.
     */
    private var section: String = "Carne"
    private var skillet: Boolean = false
    /**
     * A LinkedHashSet ignores duplicates and keeps insertion order, which becomes the order of the
     * saved "dietas" array.
     */
    private val diets = LinkedHashSet<String>()

    // O trabalho em fundo volta sempre à UI por este Handler.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Lazy because cacheDir needs the Activity's context. The single fixed name means each new
     * photo overwrites the previous one.
     */
    private val tmpPhoto by lazy { File(cacheDir, "editor-foto.jpg") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // takeIf { it.own } treats a recipe that isn't own as absent, so the editor starts blank
        // and mints a new id instead.
        existing = Store.find(this, intent.getStringExtra("id"))?.takeIf { it.own }
        // A new id is "minha-" followed by the current epoch milliseconds.
        id = existing?.id ?: "minha-${System.currentTimeMillis()}"
        existing?.let { r ->
            section = r.section; skillet = r.skillet; diets.addAll(r.diets)
        }
        // Removes any temporary photo left from an earlier editor session, so the cache holds only
        // images picked in this one.
        tmpPhoto.delete()

        val scroll = ScrollView(this).apply { setBackgroundColor(Color.WHITE) }
        val page = vbox(12).apply { setPadding(dp(20), dp(16), dp(20), dp(32)) }
        scroll.addView(page)

        page.addView(hbox(12).apply {
            addView(roundButton(R.drawable.ic_close, tr("Fechar sem guardar", "Close without saving"),
                SOFT, INK) { confirmLeave() })
            addView(text(tr(if (existing == null) "Nova receita" else "Editar receita",
                "${if (existing == null) "New" else "Edit"} recipe"), 22f, INK, 800, 1),
                lp(0, WRAP_CONTENT, 1f))
            addView(text(tr("Guardar", "Save"), 15f, Color.WHITE, 700).apply {
                setPadding(dp(16), dp(10), dp(16), dp(10)); bg(0xFF8A5650.toInt(), 20, 0, 0, true); setOnClickListener { save() }
            })
        }, lp().margins(this, 0, 0, 0, 6))

        // Foto
        val photoBox = FrameLayout(this).apply { bg(SOFT, 18); clipToOutline = true }
        photo = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        photoBox.addView(photo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        photoHint = text(tr("Sem foto", "No photo"), 15f, MUTED, 600).apply { gravity = Gravity.CENTER }
        photoBox.addView(photoHint, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        page.addView(photoBox, lp(MATCH_PARENT, dp(220)))

        page.addView(hbox(8).apply {
            addView(smallBtn(tr("Escolher da galeria", "Pick from gallery")) { pickPhoto() }, lp(0, dp(46), 1f))
            aiBtn = smallBtn(tr("Gerar com IA", "Generate with AI")) { generatePhoto() }
            addView(aiBtn, lp(0, dp(46), 1f))
        })

        // Only an existing recipe that already has a photo shows it. The hint is hidden so it
        // doesn't sit over the image.
        existing?.takeIf { Images.hasPhoto(this, it) }?.let {
            Images.into(photo, it, resources.displayMetrics.widthPixels)
            photoHint.visibility = View.GONE
        }

        // Nome
        page.addView(label(tr("Nome da receita", "Recipe name")))
        title = field(tr("Ex.: Frango com limão na frigideira", "E.g. Lemon chicken in the pan"), existing?.title ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        page.addView(title)

        // Secção
        page.addView(label(tr("Secção", "Section")))
        // "Skillet" and "Robots de cozinha" are not offered as sections. Skillet has its own
        // toggle chip below.
        val secIds = Store.SECTIONS.filter { it != "Skillet" && it != "Robots de cozinha" }
        // paintSecs reads chips by child index, so chips must be added in exactly the order of
        // secIds: child i is secIds[i].
        val secFlow = FlowLayout(this, dp(6))
        // Pinta cada chip de secção conforme a secção escolhida.
        fun paintSecs() = secIds.forEachIndexed { i, s ->
            chipState(secFlow.getChildAt(i) as TextView, s == section)
        }
        secIds.forEach { s -> secFlow.addView(chip(sectionName(s)) { section = s; paintSecs() }) }
        paintSecs()
        page.addView(secFlow)

        // Created with an empty click handler and given the real listener on the next line,
        // because the toggle needs a reference to skilletChip itself.
        val skilletChip = chip(tr("Skillet · feita só numa frigideira", "Skillet · made in one pan")) { }
        skilletChip.setOnClickListener { skillet = !skillet; chipState(skilletChip, skillet) }
        chipState(skilletChip, skillet)
        page.addView(skilletChip, lp(WRAP_CONTENT, WRAP_CONTENT))

        // Dietas
        page.addView(label(tr("Dietas (opcional)", "Diets (optional)")))
        val dietFlow = FlowLayout(this, dp(6))
        Store.DIETS.forEach { d ->
            lateinit var c: TextView
            // lateinit lets the lambda refer to the chip it belongs to. remove returns false when
            // the diet was absent, and it is then added, so one tap toggles it.
            c = chip(dietName(d)) { if (!diets.remove(d)) diets.add(d); chipState(c, diets.contains(d)) }
            chipState(c, diets.contains(d))
            dietFlow.addView(c)
        }
        page.addView(dietFlow)

        // Tempos e porções
        page.addView(hbox(8).apply {
            // Servings default to 4. Prep, cook and the nutrition fields show an empty box instead
            // of 0 when the stored value isn't positive.
            servings = numField((existing?.servings ?: 4).toString())
            prep = numField(existing?.prepMin?.takeIf { it > 0 }?.toString() ?: "")
            cook = numField(existing?.cookMin?.takeIf { it > 0 }?.toString() ?: "")
            addView(labeled(tr("Porções", "Servings"), servings), lp(0, WRAP_CONTENT, 1f))
            addView(labeled(tr("Preparação (min)", "Prep (min)"), prep), lp(0, WRAP_CONTENT, 1f))
            addView(labeled(tr("Cozedura (min)", "Cooking (min)"), cook), lp(0, WRAP_CONTENT, 1f))
        })

        // Ingredientes
        page.addView(label(tr("Ingredientes", "Ingredients")))
        page.addView(text(tr("Um por linha, com a quantidade à frente. Uma linha a acabar em \":\" começa um grupo (ex.: \"Molho:\").",
            "One per line, quantity first. A line ending in \":\" starts a group (e.g. \"Sauce:\")."), 12f, MUTED))
        // Rebuilds the editable text from the recipe's parsed groups, in the line format the hint
        // above describes.
        ingredients = area(tr("200 g peito de frango\n1 cebola\n2 dentes de alho\nsal q.b.",
            "200 g chicken breast\n1 onion\n2 garlic cloves\nsalt to taste"), existing?.let { ingredientsText(it) } ?: "", lines = 6)
        page.addView(ingredients)

        // Passos
        page.addView(label(tr("Modo de preparação", "Method")))
        page.addView(text(tr("Um passo por linha. Tempos como \"10 minutos\" viram temporizadores no modo cozinhar.",
            "One step per line. Times like \"10 minutes\" become timers in cooking mode."), 12f, MUTED))
        steps = area(tr("Corta o frango em cubos.\nAquece a frigideira e doura o frango 8 minutos.",
            "Dice the chicken.\nHeat the pan and brown the chicken for 8 minutes."), existing?.steps?.joinToString("\n") ?: "", lines = 6)
        page.addView(steps)

        // Dica
        page.addView(label(tr("Dica (opcional)", "Tip (optional)")))
        tip = area(tr("Um truque ou variação", "A trick or a variation"), existing?.tip ?: "", lines = 2)
        page.addView(tip)

        // Nutrição por dose
        page.addView(label(tr("Por porção (opcional)", "Per serving (optional)")))
        page.addView(hbox(8).apply {
            kcal = numField(existing?.kcal?.takeIf { it > 0 }?.toString() ?: "")
            protein = numField(existing?.protein?.takeIf { it > 0 }?.toString() ?: "")
            carbs = numField(existing?.carbs?.takeIf { it > 0 }?.toString() ?: "")
            fat = numField(existing?.fat?.takeIf { it > 0 }?.toString() ?: "")
            addView(labeled("kcal", kcal), lp(0, WRAP_CONTENT, 1f))
            addView(labeled(tr("Proteína g", "Protein g"), protein), lp(0, WRAP_CONTENT, 1f))
            addView(labeled(tr("Hidratos g", "Carbs g"), carbs), lp(0, WRAP_CONTENT, 1f))
            addView(labeled(tr("Gordura g", "Fat g"), fat), lp(0, WRAP_CONTENT, 1f))
        })

        // Custo
        cost = field(tr("Ex.: 6,50", "E.g. 6.50"),
            existing?.costTotal?.takeIf { it > 0 }?.let { String.format(Locale("pt", "PT"), "%.2f", it) } ?: "",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        page.addView(labeled(tr("Custo total da receita (€, opcional)", "Total recipe cost (€, optional)"), cost))

        page.addView(text(tr("Guardar", "Save"), 16f, Color.WHITE, 700).apply {
            gravity = Gravity.CENTER; bg(0xFF8A5650.toInt(), 27, 0, 0, true); setOnClickListener { save() }
        }, lp(MATCH_PARENT, dp(54)).margins(this, 0, 10))

        setContentView(scroll)
        // Adds the system bar insets to the page padding so the first and last rows aren't hidden
        // behind the bars.
        edgeToEdge(true) { top, bottom ->
            page.setPadding(dp(20), top + dp(12), dp(20), dp(32) + bottom)
        }
    }

    /**
     * Back goes through the same confirmation as the close button instead of leaving straight
     * away.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = confirmLeave()

    private fun confirmLeave() {
        AlertDialog.Builder(this)
            .setTitle(tr("Sair sem guardar?", "Leave without saving?"))
            .setPositiveButton(tr("Sair", "Leave")) { _, _ -> tmpPhoto.delete(); finish() }
            .setNegativeButton(tr("Continuar a escrever", "Keep writing"), null)
            .show()
    }

    // --- foto ---------------------------------------------------------------

    private fun pickPhoto() {
        val i = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        // Request code 7 is the one onActivityResult checks for.
        @Suppress("DEPRECATION") startActivityForResult(i, 7)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns early when nothing was picked. The request code and result are then checked
        // before any reading starts.
        val uri = data?.data ?: return
        if (requestCode != 7 || resultCode != RESULT_OK) return
        // Reads and decodes off the main thread. Any failure, including a null stream or an image
        // that won't decode, is caught here and shown as a toast posted to the UI.
        thread {
            runCatching {
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                setPhoto(bytes)
            }.onFailure {
                main.post { toast(this, tr("Não consegui abrir essa imagem.", "Could not open that image.")) }
            }
        }
    }

    /** Reduz a imagem (≤1080 px, JPEG 85) antes de a guardar e mostrar. */
    private fun setPhoto(bytes: ByteArray) {
        // First pass decodes only the size. inSampleSize doubles while the short side divided by
        // twice the sample is still at least 1080. For 4000×3000 that is 3000/2 = 1500, so sample
        // becomes 2, then 3000/4 = 750 stops the loop.
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        var sample = 1
        while (opt.outWidth.coerceAtMost(opt.outHeight) / (sample * 2) >= 1080) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // Second pass really decodes. The 4000×3000 example comes out near 2000×1500. The !!
        // throws on bytes that aren't an image, and the caller's runCatching handles it.
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)!!
        val bmp = run {
            val shortSide = decoded.width.coerceAtMost(decoded.height)
            if (shortSide <= 1080) decoded
            else {
                // Scales the short side down to exactly 1080: k = 1080/1500 = 0.72 turns 2000×1500
                // into 1440×1080.
                val k = 1080f / shortSide
                Bitmap.createScaledBitmap(decoded, (decoded.width * k).toInt(), (decoded.height * k).toInt(), true)
            }
        }
        // The file is written on the calling background thread. Only the view update is posted to
        // the main thread.
        FileOutputStream(tmpPhoto).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        photoChanged = true
        main.post {
            photo.setImageBitmap(bmp)
            photoHint.visibility = View.GONE
        }
    }

    /** Gera a foto com IA pelo foto.php do servidor. */
    private fun generatePhoto() {
        // The title and server are checked before the button is disabled, so an early return
        // leaves the UI as it was.
        val server = Store.serverUrl(this)
        val t = title.text.toString().trim()
        if (t.isEmpty()) { toast(this, tr("Escreve primeiro o nome da receita.", "Write the recipe name first.")); return }
        if (server.isBlank()) { toast(this, tr("Sem servidor ligado.", "No server connected.")); return }
        aiBtn.text = tr("A gerar…", "Generating…"); aiBtn.isEnabled = false
        photoHint.text = tr("A criar a foto, demora uns segundos…", "Creating the photo, this takes a few seconds…")
        // Sends at most 12 ingredient lines, trimmed, without blanks and without group headers
        // ending in ":".
        val ings = ingredients.text.lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.endsWith(":") }.take(12)
        thread {
            val e = runCatching {
                val c = URL("$server/foto.php").openConnection() as HttpURLConnection
                // Long read timeout because the server needs several seconds to produce the image.
                c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 15000; c.readTimeout = 90000
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); c.setRequestProperty("X-App", "YOUR_APP_ID")
                c.setRequestProperty("X-Lingua", if (Lang.en) "en" else "pt")
                val payload = JSONObject().put("titulo", t).put("secao", section).put("ingredientes", JSONArray(ings))
                c.outputStream.use { it.write(payload.toString().toByteArray()) }
                // On a non-2xx status the error stream is read, so the server's JSON error can
                // still reach the user.
                val body = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                    .reader().buffered().use { it.readText() }
                val j = JSONObject(body)
                // A reply with "ok" false becomes an exception carrying the server's "erro" text,
                // which the toast below shows.
                if (!j.optBoolean("ok", false)) throw Exception(j.optString("erro", "O servidor não gerou a foto."))
                val bytes = Base64.decode(j.getString("imagem"), Base64.DEFAULT)
                setPhoto(bytes)
            }.exceptionOrNull()
            main.post {
                aiBtn.text = tr("Gerar com IA", "Generate with AI"); aiBtn.isEnabled = true
                if (e != null) {
                    // Restores "Sem foto" only when no image is shown. Otherwise the hint is
                    // blanked so the old photo stays clear.
                    photoHint.text = if (photo.drawable == null) tr("Sem foto", "No photo") else ""
                    toast(this, e.message ?: tr("Falhou a geração da foto.", "Photo generation failed."))
                }
            }
        }
    }

    // --- guardar ------------------------------------------------------------

    private fun save() {
        val t = title.text.toString().trim()
        if (t.isEmpty()) { toast(this, tr("Falta o nome da receita.", "The recipe needs a name.")); return }
        val groups = parseIngredients(ingredients.text.toString())
        // Strips list markers people type, so "- 2) Doura o frango" becomes "Doura o frango".
        // Blank lines are dropped.
        val stepLines = steps.text.lines()
            .map { it.trim().removePrefix("-").trim().replace(Regex("^\\d+[.)]\\s*"), "") }
            .filter { it.isNotEmpty() }
        // Non-numeric servings fall back to 4, and numbers are clamped to 1..50, so "0" becomes 1
        // and "80" becomes 50.
        val doses = servings.text.toString().toIntOrNull()?.coerceIn(1, 50) ?: 4
        val prepMin = prep.text.toString().toIntOrNull() ?: 0
        val cookMin = cook.text.toString().toIntOrNull() ?: 0
        // "6,50" becomes 6.5. Anything that doesn't parse is stored as 0.0.
        val costEur = cost.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

        // Round-tripping through a string gives a new object. Keys this editor doesn't set are
        // kept, and existing.json itself isn't changed.
        val o = existing?.json?.let { JSONObject(it.toString()) } ?: JSONObject()
        o.put("id", id)
            .put("titulo", t)
            .put("secao", section)
            .put("categoria", "Receita tua")
            .put("skillet", skillet)
            .put("dietas", JSONArray(diets.toList()))
            .put("doses", doses)
            .put("tempo_preparacao_min", prepMin)
            .put("tempo_cozedura_min", cookMin)
            .put("tempo_total_min", prepMin + cookMin)
            .put("ingredientes", groups)
            .put("passos", JSONArray(stepLines))
            .put("dica", tip.text.toString().trim().ifEmpty { JSONObject.NULL })
            .put("custo_total_eur", costEur)
            .put("custo_dose_eur", if (costEur > 0) costEur / doses else 0.0)
            .put("nutricao_por_dose", JSONObject()
                .put("kcal", kcal.text.toString().toIntOrNull() ?: 0)
                .put("proteina_g", protein.text.toString().toIntOrNull() ?: 0)
                .put("hidratos_g", carbs.text.toString().toIntOrNull() ?: 0)
                .put("gordura_g", fat.text.toString().toIntOrNull() ?: 0))
            .put("minha", true)
            .put("autor", Store.profileName(this).ifBlank { "Eu" })
            .put("fonte", Store.profileName(this).ifBlank { "Eu" })

        // Metadados de cópia (importada_em) não se mexem ao editar uma cópia tua.
        if (!o.has("importada_em")) o.put("importada_em", System.currentTimeMillis())
        // Set again on every save, unlike importada_em, which is written only once.
        o.put("editada_em", System.currentTimeMillis())

        // Foto: a nova substitui a antiga (cópia para fotos/<id>.jpg).
        if (photoChanged && tmpPhoto.exists()) {
            val dir = File(filesDir, "fotos").apply { mkdirs() }
            tmpPhoto.copyTo(File(dir, "$id.jpg"), overwrite = true)
            tmpPhoto.delete()
            Images.clear()
        }

        // Stars.onWrote runs only when the recipe was created here, not on later edits.
        Store.saveImported(this, o)
        if (existing == null) Stars.onWrote(applicationContext, id)
        toast(this, tr(if (existing == null) "Receita guardada" else "Alterações guardadas",
            if (existing == null) "Recipe saved" else "Changes saved"))
        // Opens the saved recipe. finish removes the editor, so back doesn't return to the form.
        startActivity(Intent(this, RecipeActivity::class.java).putExtra("id", id))
        finish()
    }

    /**
     * The reverse of the ingredient parsing: a group name becomes a "Name:" line. An item with no
     * qty, unit or qtyText is just its name, and a "q.b." unit is written after the name, as in
     * "sal q.b.". The final trim drops the trailing newline.
     */
    private fun ingredientsText(r: Recipe): String = buildString {
        for (g in r.groups) {
            g.name?.let { append(it).append(":\n") }
            for (i in g.items) {
                val q = if (i.qty == null && i.unit == null && i.qtyText == null) "" else qtyFor(i, 1.0)
                append(
                    if (i.unit == "q.b.") "${i.name} q.b."
                    else (if (q.isNotBlank()) "$q " else "") + i.name
                ).append("\n")
            }
        }
    }.trim()

    // --- UI -----------------------------------------------------------------

    private fun label(t: String) = text(t, 13f, MUTED, 700).apply { setPadding(0, dp(8), 0, 0) }

    /**
     * Single-line input, which is used for the title, the cost and every number box.
     */
    private fun field(hintText: String, value: String, type: Int) = EditText(this).apply {
        hint = hintText; setText(value); inputType = type; setSingleLine(true)
        textSize = 16f; setTextColor(INK); setHintTextColor(0xFF8C8681.toInt())
        setPadding(dp(14), dp(12), dp(14), dp(12)); bg(SOFT, 14)
    }

    /**
     * Whole numbers only, with no hint. save reads these boxes with toIntOrNull.
     */
    private fun numField(value: String) = field("", value, InputType.TYPE_CLASS_NUMBER).apply {
        gravity = Gravity.CENTER
    }

    /**
     * Multi-line input whose height starts at the given number of lines. Text is anchored to the
     * top.
     */
    private fun area(hintText: String, value: String, lines: Int) = EditText(this).apply {
        hint = hintText; setText(value); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        minLines = lines; gravity = Gravity.TOP
        textSize = 15f; setTextColor(INK); setHintTextColor(0xFF8C8681.toInt())
        setPadding(dp(14), dp(12), dp(14), dp(12)); bg(SOFT, 14)
    }

    private fun labeled(l: String, v: View) = vbox(4).apply {
        addView(text(l, 12f, MUTED, 600, 2))
        addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun chip(t: String, onClick: () -> Unit) =
        text(t, 14f, INK, 600).apply {
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { onClick() }
        }

    /**
     * Selected chips use white text on the same colour as the Save buttons. Unselected chips use
     * dark text on the pale background.
     */
    private fun chipState(v: TextView, on: Boolean) {
        v.setTextColor(if (on) Color.WHITE else INK)
        v.bg(if (on) 0xFF8A5650.toInt() else SOFT, 16, 0, 0, true)
    }

    private fun smallBtn(t: String, onClick: () -> Unit) =
        text(t, 14f, 0xFF8A5650.toInt(), 700).apply {
            gravity = Gravity.CENTER; bg(Color.WHITE, 23, 2, 0xFF8A5650.toInt(), true); setOnClickListener { onClick() }
        }
}
