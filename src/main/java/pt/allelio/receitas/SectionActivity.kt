/*
 * Shows the recipes of one section, or of one diet across every section, under two filter rows:
 * type tabs and method chips. onCreate builds the fixed frame once and keeps the subtitle, tabs,
 * chips and body containers in fields. render refills those containers from Store each time it
 * runs, which is on every onResume and after every tab or chip tap. The chosen type and method are
 * kept in cat and method between renders, and choosing a type resets the method.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

class SectionActivity : Activity() {

    private lateinit var section: String
    /**
     * When this is non-null the screen is in diet mode, and section then holds the diet key rather
     * than a section name.
     */
    private var diet: String? = null
    private lateinit var subtitle: TextView
    private lateinit var tabs: LinearLayout
    private lateinit var chips: LinearLayout
    private lateinit var body: LinearLayout

    private var cat = "Todos"      // Tipos  (ou assunto, em Festas)
    private var method = "Todos"   // Métodos

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pode ser uma secção (extra "s") ou uma dieta (extra "dieta"), que
        // atravessa todas as secções.
        diet = intent.getStringExtra("dieta")
        // The diet extra wins over "s", and with neither extra the screen opens on "Carne"; in
        // diet mode section receives the diet value.
        section = diet ?: intent.getStringExtra("s") ?: "Carne"

        val color = diet?.let { Store.dietColor(it) } ?: Store.sectionColor(section)
        val root = vbox().apply { setBackgroundColor(color) }

        // ── Topo colorido consoante a secção ────────────────────────────────
        val top = vbox(gap = 6).apply { setPadding(dp(16), dp(12), dp(16), dp(14)) }
        top.addView(roundButton(R.drawable.ic_back, tr("Voltar", "Back"), 0x33000000) { finish() })
        top.addView(hbox(this, gap = 8).apply {
            gravity = Gravity.CENTER_VERTICAL
            // In diet mode section holds the diet key, so it is passed to dietName instead of
            // sectionName.
            val name = diet?.let { dietName(section) } ?: sectionName(section)
            addView(text(name, 34f, WHITE, 800).apply {
                letterSpacing = -0.02f
                setPadding(0, dp(10), 0, 0)
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val m = ImageView(this@SectionActivity).apply { scaleType = ImageView.ScaleType.FIT_END }
            // The mascot is added only when Mascots.section returns true for this key.
            if (Mascots.section(m, section)) addView(m, LinearLayout.LayoutParams(dp(96), dp(104)))
        })
        // Starts empty because the count it shows depends on store data that render loads.
        subtitle = text("", 14f, 0xFFF2D6D0.toInt())
        top.addView(subtitle)
        root.addView(top)

        // ── "Tipos": as categorias principais de cada secção ────────────────
        tabs = hbox(this, gap = 18).apply { setPadding(dp(16), 0, dp(16), dp(10)) }
        root.addView(hscroll(this, tabs))

        // ── "Métodos": a cara do filtro desta lista ─────────────────────────
        chips = hbox(this, gap = 8).apply { setPadding(dp(16), 0, dp(16), dp(12)) }
        root.addView(hscroll(this, chips))

        // ── Conteúdo ────────────────────────────────────────────────────────
        val sv = ScrollView(this).apply { setBackgroundColor(WHITE) }
        body = vbox().apply { setPadding(dp(16), dp(6), dp(16), dp(24)) }
        sv.addView(body)
        // Height 0 with weight 1 makes the scroll view take all the height left under the header
        // rows.
        root.addView(sv, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
        // The top inset goes on root and the bottom inset is added to body's padding, so the last
        // row clears the navigation bar; the other padding values repeat those set on body above.
        edgeToEdge { top, bottom ->
            root.setPadding(0, top, 0, 0)
            body.setPadding(dp(16), dp(6), dp(16), dp(24) + bottom)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rendering here as well as at start means edits made in the recipe or import screens show
        // up on return.
        render()
    }

    private fun render() {
        val all = Store.all(this)
        val d = diet
        // In diet mode a recipe qualifies when its diets contain d; otherwise Store.inSection
        // decides.
        val inScope = if (d != null) all.filter { d in it.diets } else all.filter { Store.inSection(it, section) }

        subtitle.text = (if (d != null) tr("Em todas as secções", "Across all sections") else Store.sectionSubtitle(section)) + " · " +
            count(inScope.size, "receita", "receitas", "recipe", "recipes")

        // Categorias disponíveis nesta secção ou dieta
        val cats = listOf("Todos") + inScope
            .map { r -> if (d != null) r.section else if (section == "Festas") r.party ?: r.category else r.category }
            .flatMap { it.split(",").map(String::trim) }
            .filter(String::isNotBlank).distinct()

        // The tab names come from section names in diet mode, from party falling back to category
        // in "Festas", and from category elsewhere. Each value is split on commas, trimmed,
        // stripped of blanks and deduplicated, so "Sopa, Entrada" gives two tabs.
        tabs.removeAllViews()
        for (c in cats) {
            // If the selected cat is no longer among cats, no tab is lit, but the filter below
            // still applies it.
            val on = c == cat
            val tab = vbox(gap = 4)
            tab.addView(text(
                if (c == "Todos") tr("Todos", "All") else if (d != null) sectionName(c) else c,
                15f, if (on) WHITE else 0xB3FFFFFF.toInt(), 700
            ).also { it.setOnClickListener { cat = c; method = "Todos"; render() } })
            tab.addView(View(this).apply {
                // Color 0 is transparent, so unselected tabs keep the underline's space without
                // showing it.
                setBackgroundColor(if (on) WHITE else 0)
            }, LinearLayout.LayoutParams(dp(22), dp(2)))
            tabs.addView(tab)
        }

        // The field is split on commas like the tabs, so a recipe tagged "Sopa, Entrada" is
        // listed under both tabs.
        val toList = inScope.filter {
            if (cat == "Todos") true
            else (if (d != null) it.section
                  else if (section == "Festas") it.party ?: it.category
                  else it.category).split(",").map(String::trim).contains(cat)
        }

        // "Métodos", depois de se saber que categoria está marcada
        val methods = listOf("Todos") + toList.flatMap { it.methods }.distinct()
        // Methods are taken from toList, so the chips only offer methods found under the chosen
        // type.
        chips.removeAllViews()
        for (m in methods) {
            val active = m == method
            var label = if (m == "Todos") tr("Todos", "All") else methodName(m)
            // The first character is capitalised with Locale.ROOT, so "forno" becomes "Forno". The
            // isNotEmpty check keeps label[0] from failing on an empty name.
            if (label.isNotEmpty()) label = label[0].toString().uppercase(Locale.ROOT) + label.substring(1)
            val chip = pill(label,
                if (active) INK else WHITE,
                if (active) WHITE else 0,
                if (active) WHITE else 0x66FFFFFF
            ) { method = m; render() }
            chips.addView(chip)
        }

        // Methods match by exact list membership, as types do.
        val shown = toList.filter { method == "Todos" || it.methods.contains(method) }

        body.removeAllViews()
        for (r in shown) {
            // Pending recipes open ImportActivity and all others open RecipeActivity, each
            // receiving the recipe id.
            body.addView(recipeRow(this, r, dark = false) {
                startActivity(Intent(this,
                    if (r.pending) ImportActivity::class.java else RecipeActivity::class.java
                ).putExtra("id", r.id))
            })
        }
        if (shown.isEmpty()) {
            body.addView(text(tr("Ainda não tens receitas com esta combinação. Partilha um vídeo para a app e ela aparece aqui.",
                "No recipes with this combination yet. Share a video to the app and it will show up here."), 15f, MUTED)
                .apply { setPadding(0, dp(24), 0, 0) })
        }
    }
}
