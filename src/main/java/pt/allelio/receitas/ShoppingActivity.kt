/*
 * Builds a shopping list either for one open recipe, taken from the intent's "id" and "n" extras,
 * or, when no recipe is found, for the basket of several recipes kept in Store. onCreate builds
 * the fixed skeleton once: a header, a summary row, a scrolling list and an action row. render
 * refills the last three and runs from onResume and after every tap that changes Store. Each
 * render recomputes the lines from the recipes, scaled to their servings and merged by a
 * normalized base name, and reads the bought marks from Store under gotKey.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.Normalizer
import kotlin.math.max
import kotlin.math.min

/**
 * Lista de compras.
 *
 * Funciona com UMA receita (a receita aberta) ou com VÁRIAS (o "cesto"):
 * os ingredientes iguais somam, os de receitas diferentes ficam linha a linha
 * numa única lista.
 *
 * A lista pode ser enviada para qualquer sítio que aceite texto.
 */
class ShoppingActivity : Activity() {

    /**
     * When null the screen is in basket mode, which changes the title, how lines are named, the
     * key for bought marks and which buttons appear.
     */
    private var r: Recipe? = null
    /**
     * Servings for single-recipe mode; only read while r is set.
     */
    private var n = 4

    private lateinit var root: LinearLayout
    private lateinit var subtitle: TextView
    private lateinit var summary: LinearLayout
    private lateinit var list: LinearLayout
    private lateinit var actions: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        // If there is no "id" extra or Store.find returns null, r stays null and everything below
        // works on the basket.
        r = Store.find(ctx, intent.getStringExtra("id"))
        // Defaults to the recipe's own servings, or 4 when there is no recipe.
        n = intent.getIntExtra("n", r?.servings ?: 4)

        root = ctx.vbox().apply { setBackgroundColor(WHITE) }

        root.addView(ctx.hbox(12).apply {
            setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(8))
            addView(ctx.roundButton(R.drawable.ic_back, tr("Voltar", "Back"),
                SOFT, INK) { finish() })
            addView(ctx.vbox(2).apply {
                addView(ctx.text(tr(
                    if (r == null) "Lista de compras" else "Compras da receita",
                    if (r == null) "Shopping list" else "Recipe shopping"
                ), 22f, INK, 800))
                // Kept in a field because render rewrites its text on every pass.
                subtitle = ctx.text("", 13f, MUTED, 400, 2)
                addView(subtitle)
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        summary = ctx.hbox(8).apply {
            setPadding(ctx.dp(16), ctx.dp(8), ctx.dp(16), ctx.dp(8))
        }
        root.addView(summary)

        list = ctx.vbox()
        // Height 0 with weight 1 makes the scroll area take whatever space the header, summary and
        // actions leave, so the action row stays at the bottom.
        root.addView(ScrollView(ctx).apply {
            addView(list.apply { setPadding(ctx.dp(20), 0, ctx.dp(20), ctx.dp(20)) })
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        actions = ctx.hbox(10).apply {
            setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(16))
        }
        root.addView(actions)
        setContentView(root)

        // The callback pads the root by the top and bottom values it receives, keeping content
        // clear of them.
        ctx.edgeToEdge(true) { top, bottom -> root.setPadding(0, top, 0, bottom) }
    }

    /**
     * Rendering here, not in onCreate, means changes made on other screens show up on return, such
     * as a recipe opened from a basket row.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    // Minúsculas e sem acentos, para juntar "cebola" e "Cebola" na mesma linha.
    private fun norm(s: String) = Normalizer.normalize(s.lowercase().trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "")

    /**
     * Matched as leading words of the lowercased full item name (a plural "s" allowed), so "azeite
     * virgem" counts as pantry and "salmão" does not count as "sal".
     * The matching does not strip accents, which is why both spellings of some words are listed.
     */
    private val pantry = listOf(
        "sal", "pimenta", "azeite", "óleo", "oleo", "louro", "vinagre", "açúcar", "acucar",
        "farinha", "pimentão", "colorau", "cominhos", "caril", "canela", "noz-moscada",
        "orégãos", "oregaos", "piri-piri", "malagueta", "manteiga", "salsa", "coentros",
        "vinho branco", "vinho tinto", "água", "agua", "mostarda", "ketchup", "maionese",
        "fermento", "bicarbonato", "baunilha", "cravinho", "paprika", "tomilho", "alecrim",
        "molho inglês", "massa de pimentão", "spray de óleo", "flocos de malagueta",
        "alho em pó", "cebola em pó", "ervas", "caldo de galinha em pó"
    )

    /**
     * One row of the list. key is the normalized base name shared by merged items, and qty is the
     * running total in unit, already scaled to servings.
     */
    private class Line(
        val key: String,
        val name: String,
        var qty: Double?,
        var unit: String?,
        val qtyText: String?,
        val pantry: Boolean
    ) {
        // Set whenever an amount could not be added to qty and went into extra instead.
        var mixed = false
        val from = mutableListOf<String>()       // de que receitas veio (no "cesto")
        val extra = mutableListOf<String>()      // quantidades que não somaram
    }

    // o nome do ingrediente despido da preparação (picada, em cubos…)
    private fun baseName(name: String): String {
        // Example: "Cebola picada (grande), para refogar" becomes "Cebola picada" here, and the
        // regex below then cuts it to "Cebola".
        val head = name.substringBefore(",").substringBefore("(").trim()
        // Removes everything from the first preparation or size word that follows whitespace, to
        // the end of the name, with case ignored.
        return head.replace(Regex(
            "\\s+(picad[oa]s?|ralad[oa]s?|cortad[oa]s?|em cubos|às rodelas|as rodelas|" +
                    "fresc[oa]s?|grandes?|médi[oa]s?|pequen[oa]s?)\\b.*$",
            RegexOption.IGNORE_CASE), "").trim()
    }

    /**
     * In single mode this is only the open recipe at n servings. In basket mode, ids that
     * Store.find no longer resolves are dropped without notice.
     */
    private fun recipesInList(): List<Pair<Recipe, Int>> {
        r?.let { return listOf(it to n) }
        val basket = Store.basket(this)
        return basket.mapNotNull { (id, servings) ->
            Store.find(this, id)?.let { it to servings }
        }
    }

    /**
     * Merges every item of every listed recipe into one line per key, keeping the order of first
     * appearance through the LinkedHashMap.
     */
    private fun lines(): List<Line> {
        val byKey = LinkedHashMap<String, Line>()
        for ((recipe, servings) in recipesInList()) {
            // Example: a 4-serving recipe put in the basket for 6 gives a factor of 1.5, so 200
            // becomes 300.
            val factor = servings.toDouble() / recipe.servings
            for (item in recipe.allItems) {
                // Falls back to the full name when the base is blank, for instance when the name
                // starts with a comma or a parenthesis.
                val base = baseName(item.name).ifBlank { item.name }
                val key = norm(base)
                // Only the first item that creates a line decides its pantry flag; later items
                // with the same key cannot change it.
                val isPantry = item.unit == "q.b." || pantry.any {
                    item.name.lowercase().let { n ->
                        n.startsWith(it) && n.removePrefix(it).removePrefix("s").firstOrNull()?.isLetter() != true
                    }
                }
                val qty = item.qty?.times(factor)
                // Single mode shows the first item's full name. Basket mode shows the capitalized
                // base, so "cebola picada" and "Cebola" from different recipes share the row
                // "Cebola".
                val line = byKey.getOrPut(key) {
                    Line(key, if (r != null) item.name else base.replaceFirstChar { it.uppercase() },
                        null, item.unit, item.qtyText, isPantry)
                }
                // Recorded before the quantity check, so a recipe still gets credit for items that
                // have no amount.
                if (recipe.title !in line.from) line.from += recipe.title
                if (qty == null) continue
                // The first amount becomes qty, with its unit, if its unit matches the line's or
                // only one recipe has contributed. Matching units then add: 2 cebolas from one
                // recipe and 1 from another give 3. An amount in another unit, say 100 g, goes into
                // extra instead.
                when {
                    line.qty == null && line.extra.isEmpty() &&
                            (line.unit == item.unit || line.from.size == 1) -> {
                        line.qty = qty; line.unit = item.unit
                    }
                    line.unit == item.unit && line.qty != null ->
                        line.qty = line.qty!! + qty
                    else -> {
                        line.mixed = true
                        // qty is already scaled, so it is formatted with factor 1.0 and no
                        // qtyText.
                        line.extra += Item(qty, null, item.unit, item.name).let { qtyFor(it, 1.0) }
                    }
                }
            }
        }
        return byKey.values.toList()
    }

    /**
     * The main quantity followed by the extras, joined with " + ". Blank parts are dropped, so a
     * line without any amount gets an empty label.
     */
    private fun qtyLabel(l: Line): String {
        val parts = mutableListOf<String>()
        // The factor is 1.0 because lines() has already scaled qty.
        parts += qtyFor(Item(l.qty, l.qtyText, l.unit, l.name), 1.0)
        parts += l.extra
        return parts.filter { it.isNotBlank() }.joinToString(" + ")
    }

    /**
     * Bought marks are stored per recipe id, with one shared key for the basket, so ticks made on
     * a recipe's own list do not carry into the basket list.
     */
    private fun gotKey(): String = r?.id ?: "_cesto"

    private fun render() {
        val ctx = this
        // Read once per render, so the summary count and the ticks drawn below agree.
        val got = Store.gotItems(ctx, gotKey())
        val recipes = recipesInList()
        val shown = lines()

        subtitle.text = r?.let { "${it.title} · ${count(n, "porção", "porções", "serving", "servings")}" }
            ?: if (recipes.isEmpty()) tr("Ainda sem receitas", "No recipes yet")
               else count(recipes.size, "receita", "receitas", "recipe", "recipes") +
                    tr(" · ingredientes iguais somados", " · matching ingredients combined")

        // resumo
        summary.removeAllViews()
        // Each recipe's costTotal is scaled by its servings. Example: 8.00 for 4 servings, with 2
        // servings in the basket, adds 4.00.
        val total = recipes.sumOf { (rec, s) -> rec.costTotal * s.toDouble() / rec.servings }
        if (total > 0) summary.addView(box(tr("Custo total", "Total cost"), eur(total)),
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // A per-serving figure is only shown for a single recipe, because a basket mixes servings
        // from several recipes.
        if (r != null && total > 0)
            summary.addView(box(tr("Por porção", "Per serving"), eur(total / n)),
                lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Counts the lines neither bought nor in the pantry, which are the same lines send would
        // share.
        summary.addView(box(tr("Falta comprar", "Still to buy"),
            "${shown.count { it.key !in got && !it.pantry }} ${tr("itens", "items")}"),
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // The list is rebuilt from scratch each time, so the click handlers below always capture
        // the current lines.
        list.removeAllViews()

        // — o cesto: receitas na lista, com opção para mexer nas porções —
        if (r == null && recipes.isNotEmpty()) {
            list.addView(ctx.text(tr("RECEITAS NA LISTA", "RECIPES ON THE LIST"), 12f, MUTED, 700)
                .apply { letterSpacing = 0.06f; setPadding(0, ctx.dp(14), 0, ctx.dp(6)) })
            for ((rec, s) in recipes) {
                list.addView(ctx.hbox(8).apply {
                    setPadding(ctx.dp(12), ctx.dp(8), ctx.dp(6), ctx.dp(8))
                    bg(0xFFF5E4E1.toInt(), 12)
                    addView(ctx.text("${rec.title} · ${count(s, "porção", "porções", "serving", "servings")}",
                        14f, INK, 600, 2).apply {
                        setOnClickListener { startActivity(Intent(ctx, RecipeActivity::class.java)
                            .putExtra("id", rec.id)) }
                    }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // Servings are clamped to 1..24. Adding an id that is already in the basket is
                    // how its servings get updated here.
                    addView(mini("−", tr("Menos porções", "Fewer servings")) {
                        Store.addToBasket(ctx, rec.id, max(1, s - 1)); render()
                    })
                    addView(mini("+", tr("Mais porções", "More servings")) {
                        Store.addToBasket(ctx, rec.id, min(24, s + 1)); render()
                    })
                    addView(mini("✕", tr("Tirar da lista", "Remove from list")) {
                        Store.removeFromBasket(ctx, rec.id); render()
                    })
                }, lp().margins(ctx, 0, 0, 0, 6))
            }
        }

        listOf(
            tr("A COMPRAR", "TO BUY") to shown.filterNot { it.pantry },
            tr("DESPENSA (PROVAVELMENTE JÁ TENS)", "PANTRY (YOU PROBABLY HAVE IT)") to shown.filter { it.pantry }
        ).forEach { (titleText, group) ->
            if (group.isEmpty()) return@forEach
            list.addView(ctx.text(titleText, 12f, MUTED, 700).apply {
                letterSpacing = 0.06f; setPadding(0, ctx.dp(18), 0, ctx.dp(4))
            })
            for (l in group) {
                val done = l.key in got
                list.addView(ctx.hbox(12).apply {
                    setPadding(0, ctx.dp(12), 0, ctx.dp(12))
                    isClickable = true
                    contentDescription = tr(if (done) "Comprado: " else "Por comprar: ",
                        if (done) "Bought: " else "To buy: ") + l.name
                    // Reads a fresh set from Store rather than the got captured at render time.
                    // add returns false when the key is already there, which turns the tap into an
                    // untick, and the set is then saved and the screen redrawn.
                    setOnClickListener {
                        val set = Store.gotItems(ctx, gotKey())
                        if (!set.add(l.key)) set.remove(l.key)
                        Store.setGotItems(ctx, gotKey(), set)
                        render()
                    }
                    addView(FrameLayout(ctx).apply {
                        bg(if (done) 0xFF8A5650.toInt() else WHITE, 6, 2, if (done) 0xFF8A5650.toInt() else 0xFFCFC9C2.toInt())
                        if (done) addView(ctx.icon(R.drawable.ic_check, 16), FrameLayout.LayoutParams(ctx.dp(16), ctx.dp(16), Gravity.CENTER))
                    }, LinearLayout.LayoutParams(ctx.dp(24), ctx.dp(24)))
                    addView(ctx.vbox(2).apply {
                        addView(ctx.text(l.name, 15f, if (done) 0xFF8C8681.toInt() else INK).apply {
                            if (done) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        })
                        // Source recipes are only listed in basket mode, and only for lines that
                        // several recipes share.
                        if (r == null && l.from.size > 1)
                            addView(ctx.text(l.from.joinToString(" · "), 12f, 0xFF8C8681.toInt(), 400, 2))
                    }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(ctx.text(qtyLabel(l), 14f, MUTED, 600).apply {
                        gravity = Gravity.END
                        maxWidth = ctx.dp(140)
                    })
                })
            }
        }

        // The message depends on the mode: basket mode explains how to add recipes, single mode
        // says the recipe has no ingredients.
        if (shown.isEmpty()) {
            list.addView(ctx.text(if (r == null)
                tr("A lista está vazia. Abre uma receita, toca em Compras › Juntar à lista. Podes juntar várias receitas: os ingredientes iguais aparecem somados.",
                    "The list is empty. Open a recipe and tap Shopping › Add to list. You can add several recipes: matching ingredients are combined.")
            else tr("Esta receita ainda não tem ingredientes.",
                "This recipe has no ingredients yet."),
                15f, MUTED).apply { setPadding(0, ctx.dp(24), 0, 0); setLineSpacing(0f, 1.3f) })
        }

        if (total > 0) list.addView(ctx.text(tr(
            "Custos estimados com base em supermercados em Portugal.",
            "Costs estimated from supermarket prices in Portugal."),
            12f, MUTED).apply { setPadding(0, ctx.dp(18), 0, 0) })

        // — botões —
        actions.removeAllViews()
        // In single mode, if the recipe is already in the basket, "See list" stores the current n
        // first and then opens this screen without an id, which puts it in basket mode. Otherwise
        // "Add to list" adds it and re-renders, so the button switches.
        r?.let { rec ->
            if (Store.inBasket(ctx, rec.id)) {
                actions.addView(button(tr("Ver lista", "See list") + " (${Store.basket(ctx).size})",
                    primary = false) {
                    Store.addToBasket(ctx, rec.id, n)
                    startActivity(Intent(ctx, ShoppingActivity::class.java))
                }, lp(0, ctx.dp(52), 1f))
            } else {
                actions.addView(button(tr("Juntar à lista", "Add to list"), primary = false) {
                    Store.addToBasket(ctx, rec.id, n)
                    ctx.toast(tr("Juntei à lista de compras", "Added to the shopping list") +
                            " (${count(Store.basket(ctx).size, "receita", "receitas", "recipe", "recipes")})")
                    render()
                }, lp(0, ctx.dp(52), 1f))
            }
        } ?: run {
            if (recipes.isNotEmpty()) actions.addView(button(tr("Limpar lista", "Clear list"),
                primary = false) {
                // Clearing the basket also empties the basket's bought marks, so a new basket
                // starts with nothing ticked.
                Store.saveBasket(ctx, emptyMap()); Store.setGotItems(ctx, gotKey(), emptySet())
                render()
            }, lp(0, ctx.dp(52), 1f))
        }
        if (shown.isNotEmpty()) {
            // Sends the lines and bought marks captured at this render; every later change
            // triggers a new render, so they stay current.
            actions.addView(button(tr("Enviar", "Send"), primary = true) { send(shown, got) },
                lp(0, ctx.dp(52), 1f))
        }
    }

    /**
     * Builds the text as a title, then the servings of each recipe in basket mode, then a blank
     * line, then one "☐ quantity name" line per unbought, non-pantry item. The text is shared as
     * text/plain through the system chooser.
     */
    private fun send(all: List<Line>, got: Set<String>) {
        val sb = StringBuilder(r?.let { rr ->
            tr("Compras: ${rr.title} (${n} porções)\n", "Shopping: ${rr.title} (${n} servings)\n")
        } ?: tr("Lista de compras\n", "Shopping list\n"))
        if (r == null) for ((rr, s) in recipesInList())
            sb.append("(${rr.title}, $s").append(tr(" porções)\n", " servings)\n"))
        sb.append("\n")
        for (l in all.filter { it.key !in got && !it.pantry })
            sb.append("☐ ").append(qtyLabel(l)).append(" ").append(l.name).append("\n")
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sb.toString()),
            tr("Enviar lista", "Send list")))
    }

    /**
     * A summary tile with a small label above a larger value, given weight 1 by its caller so the
     * tiles share the row equally.
     */
    private fun box(label: String, value: String): LinearLayout {
        val ctx = this
        return ctx.vbox(2).apply {
            setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10))
            bg(0xFFF5E4E1.toInt(), 12)
            addView(ctx.text(label, 12f, 0xFF6E6A66.toInt()))
            addView(ctx.text(value, 17f, INK, 800))
        }
    }

    /**
     * A 32 dp square tap target; desc becomes its accessibility description because the symbol
     * alone does not explain the action.
     */
    private fun mini(t: String, desc: String, onClick: () -> Unit) = this.text(t, 16f, INK, 600).apply {
        gravity = Gravity.CENTER; contentDescription = desc; bg(WHITE, 16, ripple = true)
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(context.dp(32), context.dp(32))
    }

    /**
     * The primary style has no border width and swaps its text and background colors with the
     * secondary style, which gets a 2-unit border.
     */
    private fun button(t: String, primary: Boolean, onClick: () -> Unit): TextView =
        this.text(t, 15f, if (primary) WHITE else 0xFF8A5650.toInt(), 700).apply {
            gravity = Gravity.CENTER
            bg(if (primary) 0xFF8A5650.toInt() else WHITE, 26,
                if (primary) 0 else 2, 0xFF8A5650.toInt(), true)
            setOnClickListener { onClick() }
        }
}
