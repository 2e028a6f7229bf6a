/*
 * Keeps a local star total and medal set in shared preferences, awards points for app events and
 * shows the result. Each on* event builds a key and passes it to award, which adds stars only the
 * first time that key is seen. award then re-derives medals from stored counters, shows a card
 * when the context is an Activity, and pushes a summary through sync. Levels are looked up from
 * the running total and are never stored. profileCard reads the same preference keys to draw
 * progress.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Estrelas e medalhas: ganha pontos a cozinhar receitas até ao fim, a fotografar os
 * pratos, a escrever e importar receitas, a opinar e a abrir a app todos os dias
 * (e há um bónus por dias seguidos). Os pontos sobem de nível; algumas medalhas são
 * por objectivos. Tudo guardado localmente; o resumo é enviado com Store.sendStars.
 */
object Stars {

    /**
     * Every read and write goes through Store.prefs, so counters, medal ids and the awarded-key
     * set share one preference store.
     */
    private fun prefs(ctx: Context) = Store.prefs(ctx)
    /**
     * Day stamps use a fixed yyyy-MM-dd pattern with Locale.US, so keys built from them compare as
     * plain strings and keep Latin digits whatever the device language.
     */
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // — Estado —
    fun total(ctx: Context) = prefs(ctx).getInt("estrelas", 0)
    /**
     * Medal ids earned so far; checkMedals only ever adds to this set.
     */
    fun medals(ctx: Context): Set<String> = prefs(ctx).getStringSet("medalhas", emptySet())!!

    data class Level(val min: Int, val pt: String, val en: String) {
        val name get() = tr(pt, en)
    }
    /**
     * Must stay sorted by min ascending and start at 0, because level and nextLevel scan it in
     * order.
     */
    val LEVELS = listOf(
        Level(0, "Aprendiz", "Apprentice"), Level(100, "Ajudante", "Kitchen helper"),
        Level(300, "Cozinheiro", "Cook"), Level(700, "Chef", "Chef"),
        Level(1500, "Chef estrela", "Star chef"),
    )
    /**
     * Takes the highest threshold reached: for 250 stars the entries at 0 and 100 qualify, and the
     * last of them, Kitchen helper, is returned.
     */
    fun level(stars: Int) = LEVELS.last { stars >= it.min }
    /**
     * Null once the top level is reached; for 250 stars it returns Cook at 300, so 50 are still
     * missing.
     */
    fun nextLevel(stars: Int) = LEVELS.firstOrNull { it.min > stars }

    /**
     * Ids must match the strings that checkMedals adds, because celebrate and profileCard find
     * medals by id.
     */
    data class Medal(val id: String, val pt: String, val en: String, val dpt: String, val den: String) {
        val name get() = tr(pt, en)
        val desc get() = tr(dpt, den)
    }
    val MEDALS = listOf(
        Medal("foto", "Primeira foto", "First photo", "Fotografaste um prato feito por ti", "You photographed a dish you made"),
        Medal("fotos10", "Fotógrafo de cozinha", "Kitchen photographer", "10 fotos de pratos teus", "10 photos of your dishes"),
        Medal("cozinhou", "Mãos à obra", "Hands on", "Cozinhaste a primeira receita até ao fim", "You cooked your first recipe to the end"),
        Medal("natal5", "Espírito de Natal", "Christmas spirit", "5 receitas de Natal cozinhadas", "5 Christmas recipes cooked"),
        Medal("sopas10", "Rei das sopas", "Soup master", "10 sopas cozinhadas", "10 soups cooked"),
        Medal("seccoes3", "Explorador", "Explorer", "Cozinhaste de 3 secções diferentes", "You cooked from 3 different sections"),
        Medal("dias7", "7 dias seguidos", "7 days in a row", "Abriste a app 7 dias seguidos", "You opened the app 7 days in a row"),
        Medal("escreveu", "Autor", "Author", "Escreveste a tua primeira receita", "You wrote your first recipe"),
        Medal("importou", "Caçador de vídeos", "Video hunter", "Importaste a primeira receita de um vídeo", "You imported your first recipe from a video"),
    )

    /**
     * Ids of every recipe cooked at least once; cooking the same recipe again does not grow this
     * set.
     */
    fun cooked(ctx: Context): Set<String> = prefs(ctx).getStringSet("cozinhadas", emptySet())!!
    fun photoCount(ctx: Context) = DishPhotos.count(ctx)
    fun streak(ctx: Context) = prefs(ctx).getInt("sequencia", 0)

    // — Ganhar —
    /** Soma [amount] uma única vez por [key] e, se [ctx] for uma Activity, celebra. */
    fun award(ctx: Context, key: String, amount: Int, label: String) {
        // Every key ever awarded is kept here, which is what makes each award one-off; the set
        // only grows.
        val done = prefs(ctx).getStringSet("estrelas_feitas", emptySet())!!
        if (key in done) return
        val before = total(ctx)
        val stars = before + amount
        // Total and key are written in one edit, so a repeated key can never add stars twice.
        prefs(ctx).edit().putInt("estrelas", stars).putStringSet("estrelas_feitas", done + key).apply()
        // Runs after the write, so the new key, such as escreveu: or importou:, already counts
        // toward medals.
        val earned = checkMedals(ctx)
        // Compares levels before and after: 95 plus 15 moves from Apprentice to Kitchen helper,
        // which lengthens the card and forces an immediate sync.
        val levelUp = level(stars) != level(before)
        (ctx as? Activity)?.let { celebrate(it, amount, label, if (levelUp) level(stars) else null, earned) }
        sync(ctx, levelUp || earned.isNotEmpty())
    }

    /**
     * Counters are written before award is called, so checkMedals sees this recipe.
     */
    fun onCooked(ctx: Context, r: Recipe) {
        prefs(ctx).edit().putStringSet("cozinhadas", cooked(ctx) + r.id).apply()
        // Contagens para as medalhas por objectivo.
        val seccoes = prefs(ctx).getStringSet("cozinhadas_seccoes", emptySet())!! + r.section
        val natal = prefs(ctx).getStringSet("cozinhadas_natal", emptySet())!! +
            listOfNotNull(r.id.takeIf { r.party.orEmpty().contains("natal", true) })
        val sopas = prefs(ctx).getStringSet("cozinhadas_sopas", emptySet())!! +
            listOfNotNull(r.id.takeIf { r.section == "Sopas" })
        prefs(ctx).edit().putStringSet("cozinhadas_seccoes", seccoes).putStringSet("cozinhadas_natal", natal)
            .putStringSet("cozinhadas_sopas", sopas).apply()
        // The key carries the date, so one recipe earns 15 stars at most once a day, while the
        // counters above update on every call.
        award(ctx, "cozinhou:${r.id}:${today()}", 15, tr("Receita cozinhada", "Recipe cooked"))
    }
    fun onPhoto(ctx: Context, r: Recipe) =
        award(ctx, "foto:${r.id}:${System.currentTimeMillis() / 60000}", 30, tr("Foto do teu prato", "Photo of your dish"))
    fun onWrote(ctx: Context, id: String) = award(ctx, "escreveu:$id", 20, tr("Receita escrita", "Recipe written"))
    fun onImported(ctx: Context, id: String) = award(ctx, "importou:$id", 10, tr("Receita importada", "Recipe imported"))
    /**
     * Feedback pays once per day.
     */
    fun onFeedback(ctx: Context) = award(ctx, "opiniao:${today()}", 10, tr("Obrigado pela opinião", "Thanks for your feedback"))
    fun onSaved(ctx: Context, id: String) = award(ctx, "guardou:$id", 2, tr("Receita guardada", "Recipe saved"))
    /**
     * Adding the same recipe to the list pays again on a new day, but not twice in one day.
     */
    fun onBasket(ctx: Context, id: String) = award(ctx, "compras:$id:${today()}", 2, tr("Na lista de compras", "On the shopping list"))

    fun onOpen(ctx: Context) {
        val t = today()
        val last = prefs(ctx).getString("ultimo_dia", "")!!
        // A second open on the same day returns here, so the streak and daily bonus move at most
        // once per day.
        if (last == t) return
        // Yesterday is the calendar day before today in the same format, so the streak continues
        // only if the stored day equals that string.
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time)
        // A missed day, or the empty default on first run, restarts the streak at 1.
        val seq = if (last == yesterday) prefs(ctx).getInt("sequencia", 0) + 1 else 1
        // The streak is stored before award, so checkMedals can grant the seven-day medal on this
        // call; a third day in a row pays 5 × 3 = 15 and a ninth still pays 35.
        prefs(ctx).edit().putString("ultimo_dia", t).putInt("sequencia", seq).apply()
        // Bónus crescente por dias seguidos (até 35), e dá pontos mesmo só por abrir.
        award(ctx, "dia:$t", 5 * minOf(seq, 7), if (seq > 1) tr("$seq dias seguidos", "$seq days in a row") else tr("Bem-vindo de volta", "Welcome back"))
    }

    /**
     * Recomputes every medal condition from stored state and subtracts those already held, so each
     * medal is returned once, on the award that first meets it.
     */
    private fun checkMedals(ctx: Context): List<Medal> {
        val have = medals(ctx)
        val feitas = prefs(ctx).getStringSet("estrelas_feitas", emptySet())!!
        // Photo medals count DishPhotos entries, not awarded photo keys.
        val fotos = photoCount(ctx)
        val novas = buildSet {
            if (fotos >= 1) add("foto")
            if (fotos >= 10) add("fotos10")
            if (cooked(ctx).isNotEmpty()) add("cozinhou")
            if (prefs(ctx).getStringSet("cozinhadas_natal", emptySet())!!.size >= 5) add("natal5")
            if (prefs(ctx).getStringSet("cozinhadas_sopas", emptySet())!!.size >= 10) add("sopas10")
            if (prefs(ctx).getStringSet("cozinhadas_seccoes", emptySet())!!.size >= 3) add("seccoes3")
            if (streak(ctx) >= 7) add("dias7")
            // Author and Video hunter depend on award keys, so they are granted as soon as the
            // matching key is recorded.
            if (feitas.any { it.startsWith("escreveu:") }) add("escreveu")
            if (feitas.any { it.startsWith("importou:") }) add("importou")
        } - have
        if (novas.isNotEmpty())
            prefs(ctx).edit().putStringSet("medalhas", have + novas).apply()
        // Filtering MEDALS keeps the declared order for display.
        return MEDALS.filter { it.id in novas }
    }

    private fun sync(ctx: Context, importante: Boolean) {
        val lastSync = prefs(ctx).getLong("estrelas_enviadas", 0L)
        // Routine awards are sent at most once an hour; a new level or medal is sent at once.
        if (!importante && System.currentTimeMillis() - lastSync < 3600_000L) return
        // The timestamp is stored before the send is made, so the hourly window counts from this
        // attempt.
        prefs(ctx).edit().putLong("estrelas_enviadas", System.currentTimeMillis()).apply()
        val stars = total(ctx)
        // Sends the Portuguese level name, the medal ids joined by commas, and the counts of
        // photos and cooked recipes.
        Store.sendStars(
            ctx,
            JSONObject()
                .put("estrelas", stars).put("nivel", level(stars).pt)
                .put("medalhas", medals(ctx).joinToString(","))
                .put("fotos", photoCount(ctx)).put("cozinhadas", cooked(ctx).size),
        )
    }

    // — Celebração —
    /** Mostra um cartão com as estrelas ganhas, a mascote e o eventual novo nível e medalhas;
     *  fica mais tempo quando há medalha ou subida de nível, e some sozinho. */
    fun celebrate(a: Activity, amount: Int, label: String, newLevel: Level?, newMedals: List<Medal>) {
        // Without a content root there is nowhere to draw, so nothing is shown.
        val content = a.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Não empilha cartões: o anterior sai antes.
        (0 until content.childCount).map { content.getChildAt(it) }.filter { it.tag == "estrelas" }.forEach { content.removeView(it) }
        val card = hbox(a, 12).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 14), dp(a, 10), dp(a, 20), dp(a, 10)); bg(this, 0xF21C1B18.toInt(), 26)
            // The tag is how the next celebrate call finds and removes this card.
            elevation = dpf(a, 8f); tag = "estrelas"; minimumWidth = dp(a, 230)
        }
        val mascot = ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // The mascot is added only when Mascots.home returns true for it.
        if (Mascots.home(mascot)) card.addView(mascot, LinearLayout.LayoutParams(dp(a, 40), dp(a, 56)))
        card.addView(vbox(a, 1).apply {
            addView(text(a, "+$amount ⭐", 22f, 0xFFF2B33D.toInt(), 800, 1))
            addView(text(a, label, 13f, 0xFFE6DFDA.toInt(), 600, 2))
            if (newLevel != null) addView(text(a, tr("Novo nível: ", "New level: ") + newLevel.name + "!", 14f, Color.WHITE, 800, 2))
            newMedals.forEach { addView(text(a, "🏅 " + it.name, 14f, Color.WHITE, 700, 2)) }
        })
        // In CookActivity the card sits 110dp from the top; elsewhere it sits 96dp above the
        // bottom.
        val cooking = a is CookActivity
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or if (cooking) Gravity.TOP else Gravity.BOTTOM).apply {
            if (cooking) topMargin = dp(a, 110) else bottomMargin = dp(a, 96)
        }
        content.addView(card, lp)
        // Starts transparent, 40dp lower and at 80% size, then grows in over 320 ms.
        card.alpha = 0f; card.translationY = dpf(a, 40f); card.scaleX = 0.8f; card.scaleY = 0.8f
        // The card stays 3.2 s when there is a level or medal, otherwise 1.7 s, then fades upward
        // over 400 ms and is removed.
        val ficar = if (newLevel != null || newMedals.isNotEmpty()) 3200L else 1700L
        card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(320).withEndAction {
            card.animate().alpha(0f).translationY(-dpf(a, 30f)).setStartDelay(ficar).setDuration(400)
                .withEndAction { content.removeView(card) }.start()
        }.start()
        // Any exception from haptic feedback is caught, so it never interrupts the celebration.
        runCatching { a.window.decorView.performHapticFeedback(HapticFeedbackConstants.CONFIRM) }
    }

    // — Cartão de progresso (para o perfil) —
    fun profileCard(a: Activity): View {
        val stars = total(a); val lv = level(stars); val next = nextLevel(stars)
        return vbox(a, 8).apply {
            setPadding(dp(a, 16), dp(a, 14), dp(a, 16), dp(a, 16)); bg(this, INK, 20)
            addView(hbox(a, 12).apply {
                gravity = Gravity.CENTER_VERTICAL
                val mascot = ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                if (Mascots.home(mascot)) addView(mascot, LinearLayout.LayoutParams(dp(a, 48), dp(a, 68)))
                addView(vbox(a, 2).apply {
                    addView(text(a, lv.name, 22f, Color.WHITE, 800, 1))
                    // At the top level next is null and the hint is empty.
                    val falta = if (next == null) "" else tr(" · faltam ${next.min - stars} para ${next.name}", " · ${next.min - stars} to ${next.name}")
                    addView(text(a, "$stars ⭐$falta", 14f, 0xFFF2B33D.toInt(), 700, 2))
                }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            // Barra de progresso até ao próximo nível.
            val frac = if (next == null) 1f else (stars - lv.min).toFloat() / (next.min - lv.min)
            val bar = FrameLayout(a).apply { bg(this, 0x33FFFFFF, 5) }
            bar.addView(View(a).apply { bg(this, 0xFFF2B33D.toInt(), 5) }, FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(bar, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 10)))
            // Width is set after layout because bar.width is zero until then, and the fraction is
            // clamped to at least 2% so an empty bar still shows a sliver; for 450 stars at Cook
            // (300) toward Chef (700) the fill is 150/400 = 37.5%.
            bar.post {
                bar.getChildAt(0).layoutParams = FrameLayout.LayoutParams((bar.width * frac.coerceIn(0.02f, 1f)).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
                bar.requestLayout()
            }
            addView(text(a,
                tr("Ganha estrelas a cozinhar receitas até ao fim (15), a fotografar os pratos que fazes (30), a escrever ou importar receitas e a abrir a app todos os dias.",
                    "Earn stars by cooking recipes to the end (15), photographing the dishes you make (30), writing or importing recipes and opening the app every day."),
                12f, 0xFFB9B2AD.toInt(), 400, 4))
            addView(text(a, tr("Medalhas", "Medals"), 15f, Color.WHITE, 800, 1).apply { setPadding(0, dp(a, 6), 0, 0) })
            val have = medals(a)
            // Every medal is listed, held ones in gold and missing ones greyed; tapping one shows
            // its description.
            addView(FlowLayout(a, dp(a, 6)).apply {
                MEDALS.forEach { m ->
                    val got = m.id in have
                    addView(text(a, (if (got) "🏅 " else "○ ") + m.name, 13f, if (got) INK else 0xFF8C8681.toInt(), 700, 1).apply {
                        setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8))
                        bg(this, if (got) 0xFFF2B33D.toInt() else 0x1FFFFFFF, 16)
                        setOnClickListener { toast(a, m.desc) }
                    })
                }
            })
        }
    }
}
