/*
 * Search and browse screen over every recipe that Store.all returns. Typed text or any active
 * filter pill switches it to search mode, where each query word is matched against a normalized
 * text built from the recipe's fields and the active filter predicates are combined with AND.
 * Otherwise it shows an Explore tab or an A–Z index. The fields on, tab and letter hold the screen
 * state, and every change to them calls render, which rebuilds body from scratch. Tapping a row
 * hides the keyboard, then opens ImportActivity for pending recipes and RecipeActivity for all
 * others.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.Collator
import java.text.Normalizer
import java.util.Locale

class SearchActivity : Activity() {
    /**
     * Ids of the filters currently switched on. The pills toggle them, and render always reads
     * them in the order of the filters list.
     */
    private val on = linkedSetOf<String>()
    /**
     * Any value other than "cat" renders the A–Z view.
     */
    private var tab = "cat"               // cat | az
    /**
     * Letter chosen in the A–Z index. When it is null, every letter group is listed.
     */
    private var letter: Char? = null
    private lateinit var field: EditText
    private lateinit var filterRow: LinearLayout
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout

    /**
     * Each entry holds an id kept in on, a pill label and a predicate. Diet ids get a "d:" prefix
     * so they are told apart from the fixed ids.
     */
    private val filters: List<Triple<String, String, (Recipe) -> Boolean>> = buildList<Triple<String, String, (Recipe) -> Boolean>> {
        add(Triple("skillet", "Skillet") { it.skillet })
        Store.DIETS.forEach { d -> add(Triple("d:$d", dietName(d)) { r -> d in r.diets }) }
        // The range starts at 1, so a total of 0 never matches. For example, 25 matches, but 0 and
        // 31 do not.
        add(Triple("rapida", tr("Até 30 min", "Under 30 min")) { r -> r.totalMin in 1..30 })
        // A cost of 0.0 is excluded and exactly 2.0 is included.
        add(Triple("barata", tr("Até 2 € por porção", "Under €2 per serving")) { r -> r.costServing > 0.0 && r.costServing <= 2.0 })
        // The checks on methods are case-insensitive substring tests, so any method text
        // containing "air" counts.
        add(Triple("air", "Air fryer") { r -> r.methods.any { it.contains("air", true) } })
        add(Triple("robot", tr("Robot de cozinha", "Kitchen robot")) { r -> r.methods.any { it.contains("robot", true) } })
        add(Triple("forno", tr("No forno", "Oven")) { r -> r.methods.any { it.contains("forno", true) } })
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        root = vbox().apply { setBackgroundColor(BG_DARK) }

        // header: back + search box
        val head = hbox(gap = 10).apply {
            setPadding(dp(16), dp(12), dp(16), dp(8))
            addView(roundButton(R.drawable.ic_back, tr("Voltar", "Back"), 0x1FFFFFFF) { finish() })
            val box = hbox(gap = 8).apply {
                setPadding(dp(14), 0, dp(8), 0)
                bg(0x1FFFFFFF, corners = 22)
                addView(icon(R.drawable.ic_search, 20, 0xFFB9B2AD.toInt()))
                field = EditText(this@SearchActivity).apply {
                    hint = tr("Receita, ingrediente, secção…", "Recipe, ingredient, section…")
                    setHintTextColor(0xFF8C8681.toInt()); setTextColor(WHITE); textSize = 16f
                    background = null; isSingleLine = true; imeOptions = EditorInfo.IME_ACTION_SEARCH
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                        // Each edit reruns the whole search.
                        override fun afterTextChanged(s: Editable?) { render() }
                    })
                }
                addView(field, lp(0, WRAP_CONTENT, 1f))
            }
            addView(box, lp(0, dp(44), 1f))
        }
        root.addView(head)
        filterRow = hbox(gap = 8).apply { setPadding(dp(16), dp(4), dp(16), dp(10)) }
        root.addView(hscroll(filterRow))
        val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false }
        body = vbox().apply { setPadding(dp(16), dp(4), dp(16), dp(24)) }
        scroll.addView(body)
        root.addView(scroll, lp(MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The insets reported by edgeToEdge become the root's top and bottom padding.
        edgeToEdge { t, bo -> root.setPadding(0, t, 0, bo) }
        renderFilters(); render()
    }

    /**
     * Store.all is read again on every render, so redrawing here picks up recipes changed while
     * another screen was on top.
     */
    override fun onResume() { super.onResume(); render() }

    // lowercase and strip accents so searches ignore case and diacritics
    private fun String.norm(): String =
        Normalizer.normalize(lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

    private fun renderFilters() {
        filterRow.removeAllViews()
        filters.forEach { (id, label, _) ->
            val active = id in on
            filterRow.addView(
                pill(label,
                    if (active) BG_DARK else WHITE,
                    if (active) WHITE else 0x00000000,
                    if (active) WHITE else 0x40FFFFFF) {
                    // remove returns false when the id was absent, so this line toggles the id on
                    // or off.
                    if (!on.remove(id)) on.add(id)
                    // The pills are rebuilt so their colours match the new state.
                    renderFilters(); render()
                }
            )
        }
    }

    private fun render() {
        // Returns early if render runs before onCreate has assigned body.
        if (!::body.isInitialized) return
        body.removeAllViews()
        // The query is trimmed and normalized, so "  Açúcar " becomes "acucar".
        val q = field.text.toString().trim().norm()
        val activeFilters = filters.filter { it.first in on }
        val all = Store.all(this)

        // ── modo pesquisa: q ∧ filtros ──
        if (q.isNotEmpty() || activeFilters.isNotEmpty()) {
            // pesquisa em TODAS as secções
            val hits = all.filter { r ->
                val hay = (r.title + " " + r.section + " " + sectionName(r.section) + " " + r.category +
                        " " + r.methods.joinToString(" ") + " " + (r.party ?: "") + " " +
                        r.allItems.joinToString(" ") { it.name }).norm()
                // Every non-blank word must match, so "frango arroz" needs both words. A word can
                // also match a diet name, because diets are not part of hay.
                val textOk = q.isEmpty() || q.split(' ').filter { it.isNotBlank() }.all { w ->
                    hay.contains(w) || r.diets.any { it.norm().contains(w) }
                }
                // A recipe must pass the text test and every active filter.
                textOk && activeFilters.all { it.third(r) }
            }
            body.addView(text("${hits.size.count("receita", "receitas", "recipe", "recipes")}${tr(" em todas as secções", " across all sections")}", 13f, 0xFFB9B2AD.toInt())
                .apply { setPadding(0, dp(8), 0, dp(4)) })
            // Hits keep the order in which Store.all returned them.
            hits.forEach { r -> body.addView(recipeRow(this, r, true) { open(r) }) }
            if (hits.isEmpty()) {
                body.addView(text(tr("Nada encontrado", "Nothing found"), 20f, WHITE, 800)
                    .apply { setPadding(0, dp(24), 0, dp(6)) })
                body.addView(text(tr("Experimenta tirar um filtro, ou partilha um vídeo com esta receita para a app.",
                    "Try removing a filter, or share a video of this recipe to the app."), 15f, 0xFFB9B2AD.toInt()))
                body.addView(pill(tr("Importar receita", "Import a recipe"), INK, WHITE) { startActivity(Intent(this, ImportActivity::class.java)) },
                    lp(WRAP_CONTENT, WRAP_CONTENT).margins(this, top = 16))
            }
            // The return skips the browse tabs while searching.
            return
        }

        // ── modo navegar ──
        body.addView(hbox(gap = 20).apply {
            setPadding(0, dp(6), 0, dp(12))
            listOf("cat" to tr("Explorar", "Explore"), "az" to "A–Z · ${all.size}").forEach { (id, label) ->
                val active = tab == id
                addView(vbox(gap = 4).apply {
                    addView(text(label, 16f, if (active) WHITE else 0x99FFFFFF.toInt(), 700).apply {
                        setOnClickListener { tab = id; render() }
                    })
                    addView(View(this@SearchActivity).apply { setBackgroundColor(if (active) WHITE else 0x00000000) },
                        LinearLayout.LayoutParams(dp(24), dp(2)))
                })
            }
        })
        // Both views append below the tab row that was just added to body.
        if (tab == "cat") renderSections(all) else renderAz(all)
    }

    private fun renderSections(all: List<Recipe>) {
        exploreSections(body, all)
    }

    private fun renderAz(all: List<Recipe>) {
        // índice A–Z: letras disponíveis + letras vazias
        val present = all.map { it.title.take(1).norm().uppercase() }.toSet()
        val idx = hbox(gap = 2)
        // The Portuguese alphabet has no K, W or Y buttons. Titles starting with those letters
        // still show in the list while no letter is selected.
        val alphabet = if (Lang.en) "ABCDEFGHIJKLMNOPQRSTUVWXYZ" else "ABCDEFGHIJLMNOPQRSTUVXZ"  // PT sem K, W, Y
        alphabet.forEach { L ->
            val sel = letter == L
            // The selected letter stays highlighted even if no recipe starts with it.
            val avail = sel || present.contains(L.toString())
            idx.addView(text(L.toString(), 14f, if (sel) BG_DARK else if (avail) WHITE else 0x4DFFFFFF, 700)
                .apply {
                    gravity = Gravity.CENTER
                    if (sel) bg(WHITE, corners = 14)
                    // Tapping the selected letter again clears the choice.
                    setOnClickListener { letter = if (letter == L) null else L; render() }
                }, LinearLayout.LayoutParams(dp(30), dp(30)))
        }
        body.addView(hscroll(idx))
        val coll = Collator.getInstance(if (Lang.en) Locale.ENGLISH
            else Locale("pt", "PT"))
        // The Collator orders accented titles by the chosen locale's rules instead of by raw char
        // codes.
        val sorted = all.sortedWith(compareBy(coll) { it.title })
        // Groups are keyed the same way as present, so the keys line up with the index letters,
        // and their order follows the sorted titles.
        sorted.groupBy { it.title.take(1).norm().uppercase() }
            .filter { letter == null || it.key == letter.toString() }
            .forEach { (L, items) ->
                body.addView(text(L, 22f, WHITE, 800).apply { setPadding(0, dp(18), 0, dp(4)) })
                // Rows in the A–Z view open the same way as search hits.
                items.forEach { r -> body.addView(recipeRow(this, r, true) { open(r) }) }
            }
    }

    private fun open(r: Recipe) {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(field.windowToken, 0)
        // A pending recipe reopens in the importer with its id. Any other recipe opens in the
        // recipe view.
        if (r.pending) startActivity(Intent(this, ImportActivity::class.java).putExtra("id", r.id))
        else startActivity(Intent(this, RecipeActivity::class.java).putExtra("id", r.id))
    }
}
