/*
 * Builds the welcome screen entirely in code inside onCreate, stacking a background photo, a
 * darkening gradient and a content column in one FrameLayout, then switching the window to full
 * screen. A main-thread handler drives a clock aligned to the minute that runs only between
 * onResume and onPause. updateClock relies on the date and clock views that onCreate assigns
 * first. The greeting pair comes from the hour of day plus a counter kept in preferences, which
 * advances on every build. Tapping anywhere calls enter, and coming back to this screen goes
 * through onRestart, which rebuilds it from scratch.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Ecrã de boas-vindas: uma foto aleatória de uma receita a encher o fundo
 * (ou cinza escuro se não houver nenhuma), data e relógio no topo, a
 * mascote (ou o wordmark), a saudação e o botão "Entrar" em baixo. Um toque
 * em qualquer sítio abre `StartActivity`.
 */
class WelcomeActivity : Activity() {

    /**
     * Bound to the main looper, so tick runs on the UI thread and can write to the text views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var clock: TextView
    private lateinit var date: TextView

    // Atualiza a hora no ecrã de minuto a minuto, alinhado ao relógio de
    // parede (não ao início da sessão).
    private val tick = object : Runnable {
        override fun run() {
            updateClock()
            // Worked example: at 10:42:17.300 the remainder is 17,300 ms, so the next run comes
            // 42,700 ms later, at 10:43:00.000. Each run posts itself again until onPause removes
            // it.
            handler.postDelayed(this, 60_000L - (System.currentTimeMillis() % 60_000L))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this

        val root = FrameLayout(ctx).apply { setBackgroundColor(BG_DARK) }

        // Foto sorteada ao abrir, entre as receitas com foto que não são
        // importadas nem próprias; sem nenhuma, `randomOrNull()` devolve
        // `null` e o fundo fica simplesmente no cinza de cima.
        val recipe = Store.all(ctx).filter { !it.imported && !it.own && Images.hasPhoto(ctx, it) }.randomOrNull()
        val bg = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        root.addView(bg, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Only reached when a recipe was drawn; the screen width in pixels is passed along with
        // the view and the recipe.
        recipe?.let { Images.into(bg, it, resources.displayMetrics.widthPixels) }

        // Degradê preto vindo de cima e de baixo — garante contraste do texto
        // tanto no topo como no fundo, seja qual for a foto.
        val scrim = View(ctx).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xB3000000.toInt(), 0x00000000, 0x00000000, 0xE6000000.toInt())
            )
        }
        // Added after the photo and before the column, so it sits over the image but under the
        // text, because FrameLayout draws its children in the order they were added.
        root.addView(scrim, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Todo o conteúdo legível numa só coluna: data + hora, um espaço
        // flexível a empurrar a marca, a saudação e o botão Entrar para o fundo.
        val col = ctx.vbox().apply {
            setPadding(dp(ctx, 28), dp(ctx, 24), dp(ctx, 28), dp(ctx, 28))
        }

        // date and clock start empty and are filled only by updateClock, first through the tick
        // posted in onResume.
        date = text(ctx, "", 17f, 0xFFF2E8DF.toInt(), 600, 1)
        date.setShadowLayer(8f, 0f, 1f, 0x80000000.toInt())
        clock = text(ctx, "", 72f, WHITE, 300, 1)
        clock.letterSpacing = -0.02f
        // Tabular figures give every digit the same width, so the large clock does not shift
        // sideways as the minutes change.
        clock.fontFeatureSettings = "tnum"
        clock.setShadowLayer(12f, 0f, 2f, 0x80000000.toInt())
        col.addView(date)
        col.addView(clock)

        // Peça de espaço flexível: entre a hora (topo) e a marca (fundo).
        col.addView(View(ctx), lp(MATCH_PARENT, 0, 1f))

        // A PanYolk no lugar do wordmark; se não houver mascote, fica o
        // wordmark.
        val mark = ImageView(ctx).apply { contentDescription = "PanYolk"; adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_START }
        // When Mascots.pair returns true the image gets a full-width row 150dp tall. Otherwise the
        // wordmark drawable is loaded into a wrap-content row 30dp tall.
        if (Mascots.pair(mark)) {
            col.addView(mark, LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 150)).margins(ctx, 0, 0, 0, 10))
        } else {
            mark.setImageResource(R.drawable.wordmark)
            col.addView(mark, LinearLayout.LayoutParams(WRAP_CONTENT, dp(ctx, 30)).margins(ctx, 0, 0, 0, 18))
        }
        // Calling greeting here also advances the stored counter, so each creation of this screen,
        // including every recreate from onRestart, shows the next phrase.
        val (greeting, question) = greeting()
        col.addView(text(ctx, greeting, 20f, 0xFFF2E8DF.toInt(), 600, 2).apply { setShadowLayer(8f, 0f, 1f, 0x80000000.toInt()) })
        col.addView(text(ctx, question, 34f, WHITE, 800, 3).apply { letterSpacing = -0.02f; setLineSpacing(0f, 1.05f); setShadowLayer(12f, 0f, 2f, 0x80000000.toInt()) }, lp().margins(ctx, 0, 4, 0, 26))
        // The button has its own click listener that also calls enter, so taps on it are handled
        // there rather than reaching the root.
        col.addView(text(ctx, tr("Entrar", "Let's cook"), 17f, INK, 700, 1).apply { gravity = Gravity.CENTER; bg(WHITE, 28, 0, 0, true); setOnClickListener { enter() } }, lp(MATCH_PARENT, dp(ctx, 56)))
        // The caption is added only when a background photo was chosen, so it always names the
        // recipe being shown.
        if (recipe != null) col.addView(text(ctx, tr("Na foto: ", "In the photo: ") + recipe.title, 12f, 0xB3FFFFFF.toInt(), 400, 1).apply { gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0) })
        root.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Toque em qualquer sítio avança — não só no botão.
        root.setOnClickListener { enter() }

        setContentView(root)

        // Imersivo / ecrã inteiro: esconde as barras do sistema e afasta o
        // conteúdo do recorte da câmara.
        window.setDecorFitsSystemWindows(false)
        window.insetsController?.let {
            it.hide(WindowInsets.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Padding is rebuilt from the same base values on every call, so repeated inset dispatches
        // never stack, and the insets are returned unconsumed. Example: a 90px top cutout makes
        // the top padding 24dp plus 90px.
        root.setOnApplyWindowInsetsListener { _, insets ->
            col.setPadding(
                dp(ctx, 28),
                dp(ctx, 24) + insets.getInsets(WindowInsets.Type.displayCutout()).top,
                dp(ctx, 28),
                dp(ctx, 28) + insets.getInsets(WindowInsets.Type.displayCutout()).bottom
            )
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting the tick at once fills the clock and date immediately on every resume, instead
        // of waiting for the next minute boundary.
        handler.post(tick)
    }

    override fun onRestart() {
        super.onRestart()
        // This activity stays in the back stack after enter, so returning to it rebuilds the whole
        // screen with a new random photo, the greeting for the current hour and the next phrase.
        recreate()
    }

    override fun onPause() {
        super.onPause()
        // Removing the pending tick stops the self-reposting loop while the screen is not in the
        // foreground.
        handler.removeCallbacks(tick)
    }

    // `HH:mm` já é o mesmo em toda a parte; só a data que muda de língua.
    private fun updateClock() {
        val locale = if (Lang.en) Locale.UK else Locale("pt", "PT")
        val now = Date()
        clock.text = SimpleDateFormat("HH:mm", locale).format(now)
        // Only the date pattern depends on Lang.en; the Portuguese one inserts a literal word
        // between day and month.
        var d = SimpleDateFormat(if (Lang.en) "EEEE, d MMMM" else "EEEE, d 'de' MMMM", locale).format(now)
        // Uppercases only the first character, so a weekday name the locale formats in lowercase
        // starts with a capital; an empty result is left as it is.
        if (d.isNotEmpty()) d = d[0].toString().uppercase() + d.substring(1)
        date.text = d
    }

    /**
     * Saudação conforme a hora (com o primeiro nome do perfil, se houver) e
     * uma frase do momento, que roda a cada abertura.
     */
    private fun greeting(): Pair<String, String> {
        // Keeps only the first word: a two-word profile name shrinks to its first word, one with
        // no spaces stays whole, and a blank name leaves the greeting without a name.
        val name = Store.profileName(this).substringBefore(" ").trim()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val tod = when (hour) {
            in 5..11 -> tr("Bom dia", "Good morning")
            in 12..19 -> tr("Boa tarde", "Good afternoon")
            else -> tr("Boa noite", "Good evening")
        }
        // These ranges differ from those of tod. Hour 11 pairs a morning greeting with lunch
        // phrases, hour 19 pairs an afternoon greeting with dinner phrases, and hours 22 to 4 fall
        // to the last list.
        val line = when (hour) {
            in 5..10 -> listOf(
                tr("Pronto para o pequeno-almoço?", "Ready for breakfast?"),
                tr("Um café e uma receita nova?", "Coffee and a new recipe?"),
                tr("O dia começa na cozinha.", "The day starts in the kitchen.")
            )
            in 11..14 -> listOf(
                tr("Pronto para cozinhar?", "Ready to cook?"),
                tr("O que vai ser o almoço?", "What's for lunch?"),
                tr("Uma frigideira e mãos à obra?", "One pan and let's go?")
            )
            in 15..17 -> listOf(
                tr("Já pensaste no jantar?", "Thought about dinner yet?"),
                tr("Hora de um lanche?", "Snack time?"),
                tr("Pronto para cozinhar?", "Ready to cook?")
            )
            in 18..21 -> listOf(
                tr("Pronto para cozinhar?", "Ready to cook?"),
                tr("O que vai ser o jantar?", "What's for dinner?"),
                tr("Hoje cozinhamos o quê?", "What are we cooking tonight?")
            )
            else -> listOf(
                tr("Ainda com fome?", "Still hungry?"),
                tr("Planear a receita de amanhã?", "Planning tomorrow's recipe?"),
                tr("Uma receita rápida antes de dormir?", "A quick bite before bed?")
            )
        }
        val hi = if (name.isNotBlank()) "$tod, $name." else "$tod."
        val prefs = Store.prefs(this)
        val i = prefs.getInt("saudacao", 0)
        prefs.edit().putInt("saudacao", i + 1).apply()
        // The counter is read, stored back plus one, and used modulo the list size. For example, a
        // stored 7 picks index 1 of the three phrases and saves 8.
        return hi to line[i % line.size]
    }

    private fun enter() {
        startActivity(Intent(this, StartActivity::class.java))
        // Replaces the default window animation with a fade. This activity is not finished, so
        // pressing back returns to it through onRestart.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
