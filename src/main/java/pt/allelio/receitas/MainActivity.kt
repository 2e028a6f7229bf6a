/*
 * Shows recipes as a full-screen vertical reel. The screen is a ReelPager under a top strip and a
 * left column of dots. The "tab" extra picks which Store list becomes `list`. The pager's count
 * and bind callbacks read `list` each time, so any change to it must be followed by
 * `pager.reload`. For the "Para ti" tab, forYou mixes shuffled recipes with highlight pages in an
 * order kept by a shared seed. Page margins add the system insets saved by `edgeToEdge`, so a
 * change in the bottom inset makes the pager rebuild the current page.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Random

class MainActivity : Activity() {
    /**
     * The feed behind the pager; the count and bind lambdas read this field on every call, so
     * reassigning it has no visible effect until `pager.reload` runs.
     */
    private var list: List<Feed> = emptyList()
    private lateinit var pager: ReelPager
    private lateinit var top: LinearLayout
    private lateinit var dots: LinearLayout
    /**
     * Any value not matched in `compute` falls through to the For You feed, including a missing
     * extra.
     */
    private var tab = "Para ti"
    /**
     * Only `forYou` reads this: the recipe with this id is moved to the front, and if it is not
     * found the first recipe with a photo is used instead.
     */
    private var firstId: String? = null
    /**
     * Top and bottom system insets from `edgeToEdge`; page builders add `insetBottom` to their
     * bottom margins, so pages built before an inset change keep the old spacing.
     */
    private var insetTop = 0
    private var insetBottom = 0

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Nova sessão: ordem aleatória à parte. Recriar a atividade (rotação)
        // mantém a mesma ordem; uma cópia fresca por `start` rebaralha.
        if (b == null) sessionSeed = System.nanoTime()

        val root = FrameLayout(this).apply { setBackgroundColor(BG_DARK) }

        // Added before the top strip and dots so those views draw above the pages in the
        // FrameLayout.
        pager = ReelPager(this).also { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }

        tab = intent.getStringExtra("tab") ?: "Para ti"
        firstId = intent.getStringExtra("first")

        // uma só faixa no topo: início · título · pesquisa
        top = hbox().apply {
            setPadding(dp(16), dp(14), dp(16), 0)
            addView(roundButton(R.drawable.ic_home, tr("Início", "Home"), 0x26FFFFFF) { finish() })
            // Zero width with weight 1 lets the title fill the space between the two round
            // buttons.
            addView(text(tabName(tab), 17f, WHITE, 800, maxLines = 1).apply {
                gravity = Gravity.CENTER; setShadowLayer(6f, 0f, 1f, 0x80000000.toInt())
            }, lp(0, WRAP_CONTENT, 1f))
            addView(roundButton(R.drawable.ic_search, tr("Pesquisar", "Search"), 0x26FFFFFF) {
                startActivity(Intent(this@MainActivity, SearchActivity::class.java))
            })
        }
        root.addView(top, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        dots = vbox(gap = 5)
        // Vertically centred on the left edge; `renderDots` fills it each time the page changes.
        root.addView(dots, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL).apply { leftMargin = dp(6) })

        setContentView(root)

        // `resized` must be computed before `insetBottom` is overwritten, otherwise the comparison
        // would always be false.
        edgeToEdge { t, bottom ->
            val resized = bottom != insetBottom
            insetTop = t; insetBottom = bottom
            top.setPadding(dp(16), t + dp(8), dp(16), 0)
            // Só repete a página se a área de baixo mudou mesmo: as margens das
            // páginas dependem de `insetBottom`.
            if (resized && list.isNotEmpty()) pager.post { pager.reload(pager.index) }
        }

        // At least one page even when `list` is empty, so the bind lambda gets index 0,
        // `getOrNull` returns null and `emptyPage` is shown.
        pager.count = { maxOf(1, list.size) }
        pager.bind = { i -> when (val f = list.getOrNull(i)) {
            null -> emptyPage(); is Feed.Item -> page(f.r); is Feed.Highlight -> highlightPage(f)
        } }
        // The dots are rebuilt from `pager.index` whenever the current page changes.
        pager.onPage = { renderDots() }
    }

    override fun onResume() {
        super.onResume()
        // Guardar/seguir/importar numa outra atividade chega aqui ao voltar. A
        // lista só se reconstrói se as chaves mudaram de facto; nesse caso fica
        // na mesma receita se ela ainda existir, senão volta à primeira página.
        val current = list.getOrNull(pager.index)?.key
        // `compute` runs again on every resume, so the lists in Store are read again after another
        // screen changes them.
        val fresh = compute()
        // Compares keys only. Example: keys [a,b,c] with b current at index 1 become [a,c,b];
        // `indexOfFirst` gives 2, so b stays on screen. If b is gone, -1 becomes 0.
        if (fresh.map { it.key } != list.map { it.key }) {
            list = fresh
            val i = list.indexOfFirst { it.key == current }
            pager.reload(maxOf(0, i))
        } else {
            // Nada mudou: volta a montar a página atual.
            list = fresh
            // `list` is still replaced so rebinding uses the fresh recipe objects; for example,
            // the heart state is read again from Store.
            pager.reload(pager.index)
        }
    }

    private fun compute(): List<Feed> = when (tab) {
        // Quem segues: só o que vem dos autores seguidos. Vazio mostra como
        // seguir alguém.
        "De quem segues" -> Store.followedRecipes(this).map { Feed.Item(it) }
        "As minhas receitas" -> Store.ownRecipes(this).map { Feed.Item(it) }
        "Importadas" -> Store.importedAll(this).map { Feed.Item(it) }
        "Guardadas" -> Store.favourites(this).map { Feed.Item(it) }
        else -> forYou()
    }

    // Para ti: a receita pedida (ou a primeira com foto) à cabeça, depois o catálogo baralhado.
    private fun forYou(): List<Feed> {
        // Because the seed is shared, every Random built this session repeats the same shuffles
        // and the order stays stable. `onCreate` only resets the seed when there is no saved
        // state.
        val rng = Random(sessionSeed)
        val all = Store.catalogue(this).shuffled(rng).toMutableList()
        // A `firstId` that is null or not found falls back to the first recipe with a photo; if no
        // recipe has a photo, idx is -1.
        val idx = firstId?.let { id -> all.indexOfFirst { it.id == id }.takeIf { it >= 0 } } ?: all.indexOfFirst { Images.hasPhoto(this, it) }
        // Only a positive index moves; 0 is already first and -1 leaves the shuffled order as it
        // is.
        if (idx > 0) all.add(0, all.removeAt(idx))
        // Até 3 importadas já prontas entram logo a seguir à primeira; sem repetidos por id.
        val imported = Store.imported(this).filter { !it.pending }.take(3)
        // Example: all [A,B,C] with imported [B,X] gives [A,B,X,B,C]; `distinctBy` keeps first
        // occurrences, giving [A,B,X,C].
        val feed = all.take(1) + imported + all.drop(1)
        val merged = feed.distinctBy { it.id }
        // Páginas-destaque: a do Skillet logo a seguir à primeira receita; as das
        // restantes secções e dietas com pelo menos 3 receitas, baralhadas, entram
        // a intervalos de 4 receitas.
        val pool = Store.all(this)
        // The Skillet highlight is always built, but it is only inserted when it has at least 3
        // recipes (see `fixedPlaced`).
        val fixed = Feed.Highlight("Skillet", false, pool.filter { it.skillet }.shuffled(rng))
        val spots = (Store.SECTIONS.filter { it != "Skillet" }
            .map { Feed.Highlight(it, false, pool.filter { r -> Store.inSection(r, it) }.shuffled(rng)) } +
                Store.DIETS.map { Feed.Highlight(it, true, pool.filter { r -> it in r.diets }.shuffled(rng)) })
            .filter { it.items.size >= 3 }.shuffled(rng)
        val out = ArrayList<Feed>()
        var slot = 0
        var i = 0
        // Starting at true when Skillet is too small means the fixed page is never inserted.
        var fixedPlaced = fixed.items.size < 3
        // Trace with the fixed page present: R0, Skillet, R1, R2, spot0, R3, R4, R5, R6, spot1…
        // Spots follow recipes at i = 2, 6, 10. `slot` wraps with modulo, so spots repeat once
        // they run out.
        for (r in merged) {
            out.add(Feed.Item(r))
            if (!fixedPlaced) { out.add(fixed); fixedPlaced = true }
            else if ((i % 4) == 2 && spots.isNotEmpty()) out.add(spots[slot++ % spots.size])
            i++
        }
        // Keeps only the first entry for each key, so any later entry with a key already seen is
        // dropped.
        return out.distinctBy { it.key }
    }

    // Página-destaque: foto de fundo da secção/dieta + fila de mini-cards.
    private fun highlightPage(f: Feed.Highlight): View {
        // Diet and section colours come from separate Store tables, chosen by the `diet` flag.
        val accent = if (f.diet) Store.dietColor(f.label) else Store.sectionColor(f.label)
        fun photo(r: Recipe) = Images.hasPhoto(this, r)
        return FrameLayout(this).apply {
            setBackgroundColor(accent)
            // The first recipe with a photo becomes the background; with none, only the accent
            // colour and gradient show.
            f.items.firstOrNull(::photo)?.let { hero ->
                val img = ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                Images.into(img, hero, this@MainActivity.resources.displayMetrics.widthPixels)
            }
            // `accent and 0xFFFFFF` strips the alpha and `or 0x99000000` sets a new one. Example:
            // 0xFFB83A26 gives 0x99B83A26, then 0xF2B83A26, so the bottom fades into an almost
            // solid accent.
            addView(View(this@MainActivity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x99000000.toInt(), accent and 0xFFFFFF or 0x99000000.toInt(), accent and 0xFFFFFF or 0xF2000000.toInt())) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(vbox(gap = 10).apply {
                val kickerPt = if (f.label == "Skillet") "A ASSINATURA ${"PanYolk".uppercase()}" else if (f.diet) "DESTAQUE · DIETA" else "DESTAQUE · SECÇÃO"
                val kickerEn = if (f.label == "Skillet") "THE ${"PanYolk".uppercase()} SIGNATURE" else if (f.diet) "SPOTLIGHT · DIET" else "SPOTLIGHT · SECTION"
                addView(text(tr(kickerPt, kickerEn), 13f, 0xFFF5E4E1.toInt(), 700).apply { letterSpacing = 0.08f })
                addView(text(if (f.diet) dietName(f.label) else sectionName(f.label), 40f, WHITE, 800).apply { letterSpacing = -0.03f; setShadowLayer(10f, 0f, 2f, 0x66000000) })
                val subtitle = if (f.diet) tr("Receitas ${f.label.lowercase()} de todas as secções", "${dietName(f.label)} recipes from every section") else Store.sectionSubtitle(f.label)
                addView(text("$subtitle · ${count(f.items.size, "receita", "receitas", "recipe", "recipes")}", 15f, 0xFFEDE7E3.toInt()))
                addView(hscroll(hbox(gap = 10).apply {
                    setPadding(0, dp(8), dp(16), 0)
                    // At most 8 mini-cards; "Ver todas" opens the full list.
                    f.items.take(8).forEach { addView(miniCard(it)) }
                }))
                addView(pill(tr("Ver todas", "See all"), INK, WHITE, size = 15f) {
                    // Diets and sections use different extra keys, "dieta" and "s", with the label
                    // as the value.
                    startActivity(Intent(this@MainActivity, SectionActivity::class.java).putExtra(if (f.diet) "dieta" else "s", f.label))
                }, lp(WRAP_CONTENT, WRAP_CONTENT).margins(this@MainActivity, top = 6))
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply { leftMargin = dp(20); bottomMargin = dp(40) + insetBottom })
        }
    }

    // Mini-card da página-destaque: foto (ou a inicial) + título + tempo e calorias.
    private fun miniCard(r: Recipe): View = vbox(gap = 6).apply {
        // The whole card is one click target that goes through `openRecipe`, so pending imports
        // open the import screen.
        isClickable = true
        setOnClickListener { openRecipe(r) }
        addView(FrameLayout(this@MainActivity).apply {
            bg(Store.sectionColor(r.section), 14)
            // Clips the photo to the card's background outline.
            clipToOutline = true
            val img = ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Without a photo, the first character of the title is drawn over the section colour.
            if (Images.hasPhoto(this@MainActivity, r)) Images.into(img, r, dp(120))
            else addView(text(r.title.take(1), 30f, WHITE, 800).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }, LinearLayout.LayoutParams(dp(118), dp(150)))
        addView(text(r.title, 13f, WHITE, 700, maxLines = 2), LinearLayout.LayoutParams(dp(118), WRAP_CONTENT))
        (listOfNotNull(r.totalMin.takeIf { it > 0 }?.let(::minutes), r.kcal.takeIf { it > 0 }?.let { "$it kcal" })).joinToString(" · ").takeIf { it.isNotEmpty() }?.let { addView(text(it, 11f, 0xFFD9D2CD.toInt(), 400, maxLines = 1)) }
    }

    private fun load(start: Int) { list = compute(); pager.reload(start) }

    // Indicador à esquerda. Para listas compridas mostra só uma janela de pontos
    // à volta da receita atual; tocar num ponto salta para essa receita.
    private fun renderDots() {
        // Dots are rebuilt from scratch, so the window always matches the current `pager.index`.
        dots.removeAllViews()
        val n = list.size
        // A feed with one page, or an empty one, shows no dots.
        if (n <= 1) return
        val radius = 4
        // A window of up to 9 dots. Example: with n=20 and index 10, start=6 and end=15; with
        // index 19, start is clamped to 11 and end is 20; with n=5, start=0 and end=5.
        val start = (pager.index - radius).coerceIn(0, maxOf(0, n - (radius * 2 + 1)))
        val end = minOf(n, start + radius * 2 + 1)
        for (i in start until end) {
            val active = i == pager.index
            dots.addView(View(this).apply {
                // The active dot is white and taller (22 dp against 8 dp).
                bg(if (active) WHITE else 0x66FFFFFF, 3)
                contentDescription = tr("Receita ", "Recipe ") + (i + 1)
                // `i` is the real list index, not its position in the window, so tapping jumps
                // straight to that recipe.
                setOnClickListener { pager.goTo(i) }
            }, LinearLayout.LayoutParams(dp(5), dp(if (active) 22 else 8)))
        }
    }

    // estado vazio
    private fun emptyPage(): View {
        // The `else` text also shows when the For You feed or an unknown tab comes out empty.
        val (t, s) = when (tab) {
            "Guardadas" -> tr("Ainda não guardaste receitas", "No saved recipes yet") to tr("Toca no coração de uma receita para a teres sempre à mão aqui.", "Tap the heart on a recipe to keep it here.")
            "De quem segues" -> tr("Ainda não segues ninguém", "You are not following anyone yet") to tr("No Início, em Contribuintes, abre um perfil e toca em Seguir. As receitas de quem segues aparecem aqui.", "On Home, under Contributors, open a profile and tap Follow. Recipes from people you follow show up here.")
            "As minhas receitas" -> tr("Ainda não escreveste receitas", "You have not written any recipes yet") to tr("No Início, toca em Escrever uma receita.", "On Home, tap Write a recipe.")
            else -> tr("Ainda não importaste receitas", "No imported recipes yet") to tr("No YouTube, Instagram ou TikTok, toca em Partilhar › PanYolk. A app transforma o vídeo numa receita com ingredientes, tempos, custo e macros.", "On YouTube, Instagram or TikTok, tap Share › PanYolk. The app turns the video into a recipe with ingredients, times, cost and macros.")
        }
        return vbox(gap = 14).apply { gravity = Gravity.CENTER; setPadding(dp(32), 0, dp(32), 0); setBackgroundColor(BG_DARK)
            addView(text(t, 22f, WHITE, 800).apply { gravity = Gravity.CENTER })
            addView(text(s, 15f, 0xFFD9D2CD.toInt()).apply { gravity = Gravity.CENTER; setLineSpacing(0f, 1.3f) })
            // Every empty state offers the import screen, whatever the tab.
            addView(pill(tr("Importar uma receita", "Import a recipe"), INK, WHITE) { startActivity(Intent(this@MainActivity, ImportActivity::class.java)) })
        }
    }

    // uma página = um slide: poster a cobrir o ecrã, escurecimento, overlays por cima
    private fun page(r: Recipe): View {
        // Cook and shopping screens receive only the recipe id in the "id" extra.
        fun open(cls: Class<*>) = startActivity(Intent(this, cls).putExtra("id", r.id))
        return FrameLayout(this).apply {
            // This colour shows through when `Images.into` has no photo to load.
            setBackgroundColor(Store.sectionColor(r.section))

            val poster = ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            addView(poster, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            Images.into(poster, r, this@MainActivity.resources.displayMetrics.widthPixels) // sem foto: fica o fundo da secção

            // The top and bottom dark gradients keep the white text readable over bright posters.
            addView(View(this@MainActivity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xAA000000.toInt(), 0)) }, FrameLayout.LayoutParams(MATCH_PARENT, dp(170), Gravity.TOP))
            addView(View(this@MainActivity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, 0xB3000000.toInt(), 0xE6000000.toInt())) }, FrameLayout.LayoutParams(MATCH_PARENT, dp(440), Gravity.BOTTOM))

            // Área de toque que abre a receita: o centro da página, sem a coluna da direita.
            addView(View(this@MainActivity).apply {
                contentDescription = tr("Abrir receita", "Open recipe")
                // This area stops 84 dp from the right so it does not cover the rail buttons.
                setOnClickListener { openRecipe(r) }
            }, FrameLayout.LayoutParams(MATCH_PARENT, dp(320), Gravity.TOP).apply { topMargin = dp(110); rightMargin = dp(84) })

            // coluna direita
            addView(vbox(gap = 16).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                // The play button appears only when the recipe has a video URL.
                if (r.video != null) addView(FrameLayout(this@MainActivity).apply {
                    bg(Store.sectionColor(r.section), 25, strokeWidth = 2, strokeColor = WHITE)
                    contentDescription = tr("Ver vídeo original", "Watch original video")
                    setOnClickListener { openUrl(r.video) }
                    addView(icon(R.drawable.ic_play, 20), FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(50), dp(50)))
                // The favourite state is read once, when the page is built; the click handler
                // below updates the icon and label in place without a reload.
                val hearted = Store.isFav(this@MainActivity, r.id)
                val heart = railButton(if (hearted) R.drawable.ic_heart_fill else R.drawable.ic_heart, tr(if (hearted) "Guardada" else "Guardar", if (hearted) "Saved" else "Save"))
                heart.setOnClickListener {
                    // The casts depend on `railButton`'s exact child order: child 0 is the
                    // FrameLayout holding the icon, and child 1 is the label. Reordering
                    // `railButton` breaks this at click time.
                    val on = Store.toggleFav(this@MainActivity, r.id)
                    ((heart.getChildAt(0) as FrameLayout).getChildAt(0) as ImageView).setImageResource(if (on) R.drawable.ic_heart_fill else R.drawable.ic_heart)
                    (heart.getChildAt(1) as TextView).text = tr(if (on) "Guardada" else "Guardar", if (on) "Saved" else "Save")
                }
                addView(heart)
                // Cook is offered only for recipes with steps, and shopping only for recipes with
                // items.
                if (r.steps.isNotEmpty()) addView(railButton(R.drawable.ic_pot, tr("Cozinhar", "Cook")).apply { setOnClickListener { open(CookActivity::class.java) } })
                // A positive total cost replaces the generic "Compras" label.
                if (r.allItems.isNotEmpty()) addView(railButton(R.drawable.ic_bag, if (r.costTotal > 0) eur(r.costTotal) else tr("Compras", "Shopping")).apply { setOnClickListener { open(ShoppingActivity::class.java) } })
                addView(railButton(R.drawable.ic_share, tr("Partilhar", "Share")).apply { setOnClickListener { shareRecipe(this@MainActivity, r) } })
            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply { rightMargin = dp(12); bottomMargin = dp(150) + insetBottom })

            // bloco de texto em baixo (o título abre a receita)
            addView(vbox(gap = 8).apply {
                // The handle opens the contributor screen, keyed by `authorKey` in the "autor"
                // extra.
                addView(text(r.handle, 15f, WHITE, 800).apply { setOnClickListener { startActivity(Intent(this@MainActivity, ContributorActivity::class.java).putExtra("autor", r.authorKey)) } })
                addView(text(r.title, 25f, WHITE, 800, maxLines = 3).apply { letterSpacing = -0.02f; setShadowLayer(8f, 0f, 1f, 0x66000000); setOnClickListener { openRecipe(r) } })
                // Pending imports show a waiting message; otherwise the tip is shown, or the
                // section subtitle when there is no tip.
                addView(text(if (r.pending) tr("A aguardar importação. Toca para ver o estado.", "Waiting to import. Tap to see the status.") else r.tip ?: Store.sectionSubtitle(r.section), 14f, 0xFFEDE7E3.toInt(), 400, maxLines = 3).apply { setLineSpacing(0f, 1.25f) })
                val chips = hbox(gap = 6).apply {
                    // Every chip gets the translucent background; the Skillet chip then overrides
                    // it with a solid colour.
                    fun chip(s: String) = text(s, 12f, WHITE, 700).apply { setPadding(dp(9), dp(5), dp(9), dp(5)); bg(0x26FFFFFF, 8) }
                    if (r.skillet) addView(chip("Skillet").also { it.bg(Store.SKILLET, 8) })
                    if (r.totalMin > 0) addView(chip(minutes(r.totalMin)))
                    if (r.kcal > 0) addView(chip("${r.kcal} kcal"))
                    if (r.protein > 0) addView(chip("${r.protein} g ${tr("proteína", "protein")}"))
                    if (r.carbs > 0) addView(chip("${r.carbs} g ${tr("hidratos", "carbs")}"))
                }
                // The horizontal scroller is only added when at least one chip exists.
                if (chips.childCount > 0) addView(hscroll(chips))
                addView(hbox(gap = 6).apply {
                    addView(icon(R.drawable.ic_music, 13, 0xFFD9D2CD.toInt()))
                    // Origem registada da receita importada; nas outras, secção e categoria.
                    addView(text(if (r.imported) "${r.sourceLabel}${r.sourceShort?.let { " · $it" } ?: ""}" else "${sectionName(r.section)} · ${r.category}", 12f, 0xFFD9D2CD.toInt(), 400, maxLines = 1))
                })
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply { leftMargin = dp(16); rightMargin = dp(84); bottomMargin = dp(32) + insetBottom })
        }
    }

    /**
     * Child order (icon frame, then label) is relied on by the heart handler in `page`.
     */
    private fun railButton(res: Int, label: String): LinearLayout = vbox(gap = 4).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        isClickable = true
        addView(FrameLayout(this@MainActivity).apply { bg(0x40000000, 24) }.also { it.addView(icon(res, 26), FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER)) }, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(text(label, 12f, WHITE, 700).apply { setShadowLayer(6f, 0f, 1f, 0x80000000.toInt()) })
        // The label doubles as the accessibility description for the whole button.
        contentDescription = label
    }

    /**
     * Pending recipes open the import screen for their status instead of the recipe view.
     */
    private fun openRecipe(r: Recipe) {
        if (r.pending) startActivity(Intent(this, ImportActivity::class.java).putExtra("id", r.id))
        else startActivity(Intent(this, RecipeActivity::class.java).putExtra("id", r.id))
    }

    /**
     * `runCatching` absorbs the exception `startActivity` throws when no app can handle the URL,
     * so the tap does nothing instead of crashing.
     */
    private fun openUrl(u: String) = runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }

    /**
     * `sessionSeed` lives in the companion object, so it outlives a single activity instance and
     * one seed is shared across reel screens.
     */
    companion object {
        // Semente da ordem do Para ti, partilhada pela sessão.
        private var sessionSeed = System.nanoTime()
    }
}
