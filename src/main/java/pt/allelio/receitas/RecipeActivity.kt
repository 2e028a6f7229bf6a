/*
 * Builds and runs the screen for one recipe, looked up by the "id" extra. onCreate loads the
 * recipe and its section colour, then build() lays the whole view tree out once: a photo header, a
 * coloured summary panel that overlaps it, and a white card with ingredients, method and source.
 * The portion count n and the tint are the two pieces of shared state. setPortions(n) redraws
 * every quantity and cost label from n. applyTint recolours the panel, the fade, the status scrim
 * and the window, first with the section colour and again once the photo loads. fillMade rebuilds
 * the dish-photo strip whenever a photo is added or deleted.
 */
package pt.allelio.receitas

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * O ecrã de uma receita: a foto no topo, os números que a resumem, um painel tingido pela cor
 * da foto, a lista de ingredientes escalável por porções (quantidades e custo), o modo de
 * preparação com timers lidos dos passos e as fotos do prato feitas pelos utilizadores.
 */
class RecipeActivity : Activity() {
        /**
         * Loaded in onCreate before build() runs; every builder and handler below reads it, so
         * nothing may touch the views before it is set.
         */
        private lateinit var r: Recipe
        /**
         * Portion count currently shown; setPortions keeps it within 1 to 24, and it is passed on
         * to the cooking and shopping screens as the "n" extra.
         */
        private var n = 4
        /**
         * The literal is above Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps the same 32
         * bits as an ARGB colour. It is overwritten in onCreate and again by applyTint.
         */
        private var tint = 0xFF8A5650.toInt()

        /**
         * The views from here down are kept as fields because setPortions and applyTint change
         * them after build() has created them.
         */
        private lateinit var portionsLabel: TextView
        private lateinit var portionsStat: TextView
        private lateinit var costLabel: TextView
        private lateinit var costBtnLabel: TextView
        private lateinit var ingBox: LinearLayout
        private lateinit var madeBox: LinearLayout
        /**
         * Background of the summary panel; applyTint paints it, and the header fade has to match
         * it for the photo to blend in.
         */
        private lateinit var panel: LinearLayout
        /**
         * Strip over the bottom of the photo whose gradient applyTint rebuilds for each new tint.
         */
        private lateinit var heroFade: View
        private lateinit var topBar: LinearLayout
        /**
         * Bar behind the system status bar; its height comes from the top inset and its alpha from
         * the scroll position.
         */
        private lateinit var statusScrim: View
        // a câmara pedida pelo intent abre-se uma vez só, e não outra vez quando o ecrã é recriado
        private var savedStateFresh = true

        override fun onCreate(s: Bundle?) {
                super.onCreate(s)
                savedStateFresh = s == null
                // If there is no recipe for the id, or no id extra at all, the activity finishes
                // and returns before build(), so no view is ever created.
                r = Store.find(this, intent.getStringExtra("id")) ?: run { finish(); return }
                // Starting at the recipe's own servings makes the first scale factor in
                // setPortions exactly 1, so quantities first appear unscaled.
                n = r.servings
                // The section colour is only the starting tint; it is replaced once the photo has
                // loaded and a colour is taken from it.
                tint = Store.sectionColor(r.section)
                build()
        }

        /**
         * Creates every view in a single pass and ends by tinting, filling the portion-dependent
         * labels and, if asked, opening the camera. It is only called from onCreate.
         */
        private fun build() {
                val scroll =
                        ScrollView(this).apply {
                                setBackgroundColor(Color.WHITE)
                                isVerticalScrollBarEnabled = false
                        }
                val col = vbox()
                scroll.addView(col)

                // ---- hero full-bleed ----
                val hero = FrameLayout(this)
                val img =
                        ImageView(this).apply {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                setBackgroundColor(tint)
                        }
                hero.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // 150dp tall and pinned to the bottom of the 430dp header, so only the lower part
                // of the photo fades into the panel colour.
                heroFade = View(this) // esbatimento na base da foto
                hero.addView(
                        heroFade,
                        FrameLayout.LayoutParams(
                                MATCH_PARENT,
                                dp(150),
                                Gravity.BOTTOM
                        )
                )

                // The top padding is replaced once the system insets are known, so the buttons sit
                // below the status bar.
                topBar = hbox().apply { setPadding(dp(16), dp(16), dp(16), 0) }
                topBar.addView(
                        roundButton(R.drawable.ic_back, tr("Voltar", "Back"), 0x59000000) { finish() }
                )
                // A zero-width view with weight 1 takes up the free space, pushing Edit and Delete
                // to the right end of the bar.
                topBar.addView(View(this), lp(0, 1, 1f))
                // As MINHAS receitas são editáveis. Importadas podem-se apagar (deste telemóvel).
                if (r.own) {
                        // Only the user's own recipes get an Edit button; the button and its text
                        // are white on a translucent black pill.
                        topBar.addView(
                                text(tr("Editar", "Edit"), 14f, Color.WHITE, 700).apply {
                                        setPadding(dp(14), dp(10), dp(14), dp(10))
                                        bg(0x59000000, corners = 20, ripple = true)
                                        setOnClickListener {
                                                startActivity(
                                                        Intent(this@RecipeActivity, EditorActivity::class.java)
                                                                .putExtra("id", r.id)
                                                )
                                                // Closing this screen means that going back from the
                                                // editor does not land on a view built from the
                                                // recipe as it was before the edit.
                                                finish()
                                        }
                                },
                                lp(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) }
                        )
                }
                // This check is separate from r.own, so a recipe with both flags shows both Edit
                // and Delete.
                if (r.imported)
                        topBar.addView(
                                roundButton(
                                        R.drawable.ic_close,
                                        tr("Apagar receita", "Delete recipe"),
                                        0x59000000
                                ) { confirmDelete() }
                        )
                hero.addView(
                        topBar,
                        FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP)
                )
                // Fixed 430dp height; the panel's −40dp top margin below makes it cover the bottom
                // 40dp of this header.
                col.addView(hero, lp(MATCH_PARENT, dp(430)))

                // ---- painel que sobe ----
                panel = vbox(18)
                // Zero top padding, because the negative margin already pulls the panel up over
                // the photo; 52dp at the bottom leaves room under the last block.
                panel.setPadding(dp(20), 0, dp(20), dp(52))

                // título + provenance
                val titleCol = vbox(6)
                titleCol.addView(
                        text(r.title, 32f, Color.WHITE, 800).apply {
                                letterSpacing = -0.025f
                                setLineSpacing(0f, 1.05f)
                        }
                )
                // Imported recipes show their source label, plus " · " and the short source when
                // there is one. Others show section · category, plus " · party" when set; for
                // example "Sobremesas · Bolos" with no party.
                titleCol.addView(
                        text(
                                if (r.imported) {
                                        "${r.sourceLabel}${r.sourceShort?.let { " · $it" } ?: ""}"
                                } else {
                                        "${sectionName(r.section)} · ${r.category}${r.party?.let { " · $it" } ?: ""}"
                                },
                                15f,
                                0xFFF5E4E1.toInt()
                        )
                )
                // "por <autor>" com avatar
                val byRow =
                        hbox(8).apply {
                                setPadding(0, dp(4), 0, 0)
                                isClickable = true
                                // The whole row, including the follow text, opens the author's
                                // contributor page keyed by authorKey; the follow label is not a
                                // button of its own.
                                setOnClickListener {
                                        startActivity(
                                                Intent(
                                                        this@RecipeActivity,
                                                        ContributorActivity::class.java
                                                )
                                                        .putExtra("autor", r.authorKey)
                                        )
                                }
                        }
                // The avatar uses the profile name for the user's own recipes and falls back to
                // "Eu"/"Me" when that name is blank, but the text beside it says "by you".
                val authorName =
                        if (r.own) Store.profileName(this).ifBlank { tr("Eu", "Me") } else r.author
                byRow.addView(avatar(authorName, 28))
                // as receitas do próprio utilizador aparecem como "tuas"
                val byText = tr("por ", "by ") + if (r.own) tr("ti", "you") else r.author
                byRow.addView(text(byText, 14f, Color.WHITE, 700, 1))
                if (!r.own) {
                        // The follow state is read only once, while building, so the label shows
                        // the state as it was when the screen opened.
                        val following = Store.isFollowing(this, r.authorKey)
                        byRow.addView(
                                text(
                                        if (following) tr("· a seguir", "· following") else tr("· seguir", "· follow"),
                                        14f,
                                        0xFFF5E4E1.toInt(),
                                        600,
                                        1
                                )
                        )
                }
                titleCol.addView(byRow)
                panel.addView(titleCol)

                // dietas + skillet
                if (r.diets.isNotEmpty() || r.skillet) {
                        // Only created when there is a skillet badge or at least one diet;
                        // otherwise no empty row is added.
                        val flow = FlowLayout(this, dp(6))
                        // The skillet badge goes first and opens SectionActivity with extra "s";
                        // the diet chips after it pass their diet under the "dieta" extra instead.
                        if (r.skillet)
                                flow.addView(
                                        text(tr("Skillet · só uma frigideira", "Skillet · one pan only"), 12f, Color.WHITE, 800).apply {
                                                setPadding(dp(10), dp(6), dp(10), dp(6))
                                                bg(Store.SKILLET, corners = 12, ripple = true)
                                                setOnClickListener { startActivity(Intent(this@RecipeActivity, SectionActivity::class.java).putExtra("s", "Skillet")) }
                                        }
                                )
                        r.diets.forEach { diet ->
                                flow.addView(
                                        text(dietName(diet), 12f, Color.WHITE, 700).apply {
                                                setPadding(dp(10), dp(6), dp(10), dp(6))
                                                bg(0x26FFFFFF, corners = 12, ripple = true)
                                                setOnClickListener { startActivity(Intent(this@RecipeActivity, SectionActivity::class.java).putExtra("dieta", diet)) }
                                        }
                                )
                        }
                        panel.addView(flow)
                }

                // os números que contam a receita
                val stats =
                        hbox().apply {
                                setPadding(0, dp(12), 0, 0)
                                background = topLine()
                        }
                // Created empty because both values depend on n; setPortions fills them at the end
                // of build() and again on every change.
                portionsStat = text("", 17f, Color.WHITE, 700)
                costLabel = text("", 17f, Color.WHITE, 700)
                // Time values are fixed and built inline; only the servings and cost stats are
                // kept as fields for later updates.
                stats.addView(stat(tr("Tempo total", "Total time"), text(minutes(r.totalMin), 17f, Color.WHITE, 700), line = false), lp(0, WRAP_CONTENT, 1f))
                stats.addView(stat(tr("Cozedura", "Cooking"), text(minutes(r.cookMin), 17f, Color.WHITE, 700), line = true), lp(0, WRAP_CONTENT, 1f))
                // Each stat after the first has line = true, which gives it a hairline on its left
                // as a separator.
                stats.addView(stat(tr("Porções", "Servings"), portionsStat, line = true), lp(0, WRAP_CONTENT, 1f))
                // Custo total: preço de referência vezes a escala. "–" quando não há preços.
                stats.addView(stat(tr("Custo", "Cost"), costLabel, line = true), lp(0, WRAP_CONTENT, 1f))
                panel.addView(stats)
                // When the recipe has an extra time, it is shown under the stats prefixed with "+
                // ".
                r.extraTime?.let {
                        panel.addView(text("+ $it", 13f, 0xFFF5E4E1.toInt()))
                }

                // cozinhar / guardar / lista de compras / partilhar
                val act = hbox(8)
                // Each of the four tiles has weight 1 and a fixed 64dp height, so they share the
                // row evenly.
                act.addView(actionTile(R.drawable.ic_pot, tr("Cozinhar", "Cook"), true) { cook() }, lp(0, dp(64), 1f))
                // Read once to choose the starting icon and label; after that the click handler
                // keeps them in step with what toggleFav returns.
                val favNow = Store.isFav(this, r.id)
                // Declared before it is assigned so the click lambda can refer to the tile it
                // belongs to; the lambda only runs on a tap, by which time favTile is set.
                lateinit var favTile: LinearLayout
                favTile =
                        actionTile(
                                if (favNow) R.drawable.ic_heart_fill else R.drawable.ic_heart,
                                if (favNow) tr("Guardada", "Saved") else tr("Guardar", "Save"),
                                false
                        ) {
                                // toggleFav returns the new state, and the Stars reward runs only
                                // when the recipe has just been saved, never on unsave.
                                val nowStored = Store.toggleFav(this, r.id)
                                // The casts rely on actionTile adding the icon as child 0 and the
                                // label as child 1; changing that order breaks this handler.
                                if (nowStored) Stars.onSaved(this, r.id)
                                (favTile.getChildAt(0) as ImageView).setImageResource(
                                        if (nowStored) R.drawable.ic_heart_fill else R.drawable.ic_heart
                                )
                                (favTile.getChildAt(1) as TextView).text = if (nowStored) tr("Guardada", "Saved") else tr("Guardar", "Save")
                        }
                act.addView(favTile, lp(0, dp(64), 1f))
                // The shopping tile and the outlined button further down both call shop(), so both
                // record the Stars basket event.
                act.addView(actionTile(R.drawable.ic_bag, tr("Compras", "Shopping"), false) { shop() }, lp(0, dp(64), 1f))
                // Share only needs the loaded recipe; it does not depend on n.
                act.addView(actionTile(R.drawable.ic_share, tr("Partilhar", "Share"), false) { shareRecipe(r) }, lp(0, dp(64), 1f))
                panel.addView(act)

                // cartão com o vídeo original
                r.video?.let { panel.addView(videoCard(it)) }
                r.tip?.let { tip ->
                        panel.addView(
                                text(
                                        tr("Dica: ", "Tip: ") + tip,
                                        16f,
                                        Color.WHITE
                                ).apply { setLineSpacing(0f, 1.35f) }
                        )
                }

                // fotos do prato feitas pelos utilizadores
                madeBox = vbox(10)
                // Added empty so its place in the panel is fixed; fillMade fills it now and
                // refills it in place after each change.
                panel.addView(madeBox)
                fillMade()

                // por porção
                if (r.kcal > 0) {
                        // The whole per-serving block is skipped when kcal is 0 or less, even if
                        // protein, carbs or fat are set.
                        panel.addView(
                                vbox(10).apply {
                                        addView(
                                                text(tr("POR PORÇÃO", "PER SERVING"), 13f, 0xFFF5E4E1.toInt(), 700)
                                                        .apply { letterSpacing = 0.06f }
                                        )
                                        addView(
                                                hbox(8).apply {
                                                        addView(
                                                                macro("${r.kcal}", "kcal", 0xFFC2410C.toInt()),
                                                                lp(0, WRAP_CONTENT, 1f)
                                                        )
                                                        addView(
                                                                macro("${r.protein} g", tr("proteína", "protein"), 0xFF1D4ED8.toInt()),
                                                                lp(0, WRAP_CONTENT, 1f)
                                                        )
                                                        addView(
                                                                macro("${r.carbs} g", tr("hidratos", "carbs"), 0xFFA15C07.toInt()),
                                                                lp(0, WRAP_CONTENT, 1f)
                                                        )
                                                        addView(macro("${r.fat} g", tr("gordura", "fat"), 0xFF6D28D9.toInt()), lp(0, WRAP_CONTENT, 1f))
                                                }
                                        )
                                        // Dois avisos: (1) valores estimados; (2) dietas deduzidas
                                        // dos ingredientes.
                                        val notes = buildList {
                                                // The flag is read straight from the recipe's raw
                                                // JSON and defaults to false when the key is
                                                // missing.
                                                if (r.json.optBoolean("valores_estimados", false))
                                                        add(tr("Valores estimados.", "Estimated values."))
                                                // The allergy note appears when any diet label
                                                // starts with "Sem ", that is when a diet was worked
                                                // out from the ingredients.
                                                if (r.diets.any { it.startsWith("Sem ") })
                                                        add(
                                                                tr(
                                                                        "Dietas calculadas pelos ingredientes: confirma os rótulos se tiveres alergias ou doença celíaca.",
                                                                        "Diets worked out from the ingredients: check labels if you have allergies or coeliac disease."
                                                                )
                                                        )
                                        }
                                        // Both notes are joined into one line, so one, two or no
                                        // sentences show; with none, no text view is added.
                                        if (notes.isNotEmpty())
                                                addView(
                                                        text(
                                                                notes.joinToString(" "),
                                                                12f,
                                                                0xFFF5E4E1.toInt()
                                                        )
                                                )
                                }
                        )
                }
                // The −40dp margin makes the panel rise over the photo, where heroFade has already
                // shaded it to the panel colour.
                col.addView(panel, lp().apply { topMargin = dp(-40) })

                // ---- ingredientes + lista de compras + modo de preparação ----
                val ing =
                        vbox(16).apply {
                                // The bottom padding is reset in the edgeToEdge callback to add
                                // the bottom system inset.
                                setPadding(dp(20), dp(24), dp(20), dp(40))
                                background =
                                        GradientDrawable().apply {
                                                setColor(Color.WHITE)
                                                // The eight values are x/y radius pairs for
                                                // top-left, top-right, bottom-right and bottom-left,
                                                // so only the top corners are rounded at 24dp.
                                                cornerRadii = floatArrayOf(dpf(24f), dpf(24f), dpf(24f), dpf(24f), 0f, 0f, 0f, 0f)
                                        }
                        }
                ing.addView(
                        hbox().apply {
                                addView(
                                        text(tr("Ingredientes", "Ingredients"), 22f, INK, 800)
                                                .apply { letterSpacing = -0.02f },
                                        lp(0, WRAP_CONTENT, 1f)
                                )
                                // stepper [− por. +]
                                val stepper =
                                        hbox(4).apply {
                                                setPadding(
                                                        dp(4),
                                                        dp(4),
                                                        dp(4),
                                                        dp(4)
                                                )
                                                bg(SOFT, corners = 24)
                                                // setPortions clamps, so pressing minus at 1 portion
                                                // or plus at 24 simply redraws the same count.
                                                addView(
                                                        stepBtn(
                                                                "−",
                                                                tr("Menos porções", "Fewer servings")
                                                        ) { setPortions(n - 1) }
                                                )
                                                // minWidth keeps the stepper from changing width
                                                // between "1 porção" and "24 porções".
                                                portionsLabel =
                                                        text(
                                                                        "",
                                                                        14f,
                                                                        INK,
                                                                        600
                                                                )
                                                                .apply {
                                                                        gravity = Gravity.CENTER
                                                                        minWidth = dp(84)
                                                                }
                                                addView(portionsLabel)
                                                addView(
                                                        stepBtn(
                                                                "+",
                                                                tr("Mais porções", "More servings")
                                                        ) { setPortions(n + 1) }
                                                )
                                        }
                                addView(stepper)
                        }
                )
                // Emptied and refilled on every setPortions call; it holds only the ingredient
                // rows.
                ingBox = vbox()
                ing.addView(ingBox)

                // lista de compras
                ing.addView(
                        hbox(8).apply {
                                        gravity = Gravity.CENTER
                                        bg(
                                                Color.WHITE,
                                                corners = 26,
                                                strokeColor = tint,
                                                strokeWidth = 2,
                                                ripple = true
                                        )
                                        // The outline and icon use the tint read during build(),
                                        // so they keep the section colour even after applyTint
                                        // changes the tint.
                                        setOnClickListener { shop() }
                                        addView(icon(R.drawable.ic_bag, 20, tint))
                                        // Its text is set only in setPortions, where the scaled
                                        // cost is appended when it is above zero.
                                        costBtnLabel = text("", 15f, tint, 700)
                                        addView(costBtnLabel)
                                },
                        lp(MATCH_PARENT, dp(52))
                )

                // modo de preparação — os próprios passos, à vista
                if (r.steps.isNotEmpty()) {
                        ing.addView(
                                text(tr("Modo de preparação", "Method"), 22f, INK, 800)
                                        .apply {
                                                letterSpacing = -0.02f
                                                setPadding(0, dp(12), 0, 0)
                                        }
                        )

                        // Steps are shown in full and do not change with n; only the ingredient
                        // quantities scale.
                        val stepsBox = vbox(14)
                        // The numbering starts at 1 from the list index, so the numbers match the
                        // order of r.steps.
                        r.steps.forEachIndexed { i, s ->
                                stepsBox.addView(
                                        hbox(14).apply {
                                                gravity = Gravity.TOP
                                                // A fixed 28dp square with 14dp corners turns each
                                                // step number into a circle.
                                                addView(
                                                        text(
                                                                        "${i + 1}",
                                                                        14f,
                                                                        tint,
                                                                        800
                                                                )
                                                                .apply {
                                                                        gravity = Gravity.CENTER
                                                                        bg(
                                                                                0xFFF2E6E3.toInt(),
                                                                                corners = 14
                                                                        )
                                                                },
                                                        LinearLayout.LayoutParams(
                                                                dp(28),
                                                                dp(28)
                                                        )
                                                )
                                                val tCol = vbox(4)
                                                tCol.addView(
                                                        text(
                                                                s,
                                                                15f,
                                                                INK
                                                        )
                                                                .apply {
                                                                        setLineSpacing(
                                                                                0f,
                                                                                1.35f
                                                                        )
                                                                }
                                                )
                                                // The timer line is added only when Timers.fromStep
                                                // finds a duration in the step text; with null, the
                                                // step shows text alone.
                                                Timers.fromStep(s)?.let { t ->
                                                        tCol.addView(
                                                                text(
                                                                        "⏱ ${Timers.label(t)}",
                                                                        13f,
                                                                        MUTED,
                                                                        600
                                                                )
                                                        )
                                                }
                                                addView(tCol, lp(0, WRAP_CONTENT, 1f))
                                        }
                                )
                        }
                        ing.addView(stepsBox)

                        // o "começar a cozinhar" abre o modo passo a passo
                        ing.addView(
                                hbox(8).apply {
                                                gravity = Gravity.CENTER
                                                bg(tint, corners = 27, ripple = true)
                                                // Same handler as the Cook tile; cook() itself
                                                // refuses when there are no steps, though this
                                                // button only exists when there are.
                                                setOnClickListener { cook() }
                                                addView(icon(R.drawable.ic_pot, 20))
                                                addView(
                                                        text(
                                                                tr("Começar a cozinhar", "Start cooking"),
                                                                16f,
                                                                Color.WHITE,
                                                                700
                                                        )
                                                )
                                        },
                                lp(MATCH_PARENT, dp(54)).apply {
                                        topMargin = dp(8)
                                }
                        )
                }

                // Imported recipes already show their source under the title, so the "Source:"
                // line appears only for the others.
                r.source?.takeIf { !r.imported }?.let {
                        ing.addView(
                                text(
                                        tr("Fonte: ", "Source: ") + it,
                                        12f,
                                        MUTED
                                )
                        )
                }
                // The −24dp margin slides the white card's rounded top over the panel.
                col.addView(ing, lp().apply { topMargin = dp(-24) })
                // uma barra de estado sob a foto, que aparece ao rolar
                val root = FrameLayout(this)
                // A FrameLayout root lets the status scrim float above the scrolling content
                // instead of scrolling with it.
                root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // Starts fully transparent and 0 high; the insets set its height and scrolling
                // sets its alpha.
                statusScrim =
                        View(this).apply { alpha = 0f }
                // Height 0 until edgeToEdge reports the top inset.
                root.addView(statusScrim, FrameLayout.LayoutParams(MATCH_PARENT, 0, Gravity.TOP))
                // The scrim starts to fade in 300dp down and is fully opaque 80dp later. At a
                // density of 1, scrolling to y = 340 gives (340 − 300) / 80 = 0.5; anything below
                // 300 is clamped to 0 and anything past 380 to 1.
                scroll.setOnScrollChangeListener { _, _, y, _, _ ->
                        statusScrim.alpha = ((y - dp(300)) / dpf(80f)).coerceIn(0f, 1f)
                }
                // setContentView comes before edgeToEdge and applyTint, which work on views and
                // the window that are now attached.
                setContentView(root)
                // barras translúcidas: a foto vai até ao topo, os botões afastam-se das horas,
                // e a lista de ingredientes não fica presa atrás dos botões do sistema no fundo
                edgeToEdge { top, bottom ->
                        statusScrim.layoutParams =
                                statusScrim.layoutParams.apply { height = top }
                        // The extra 8dp keeps the round buttons clear of the status bar.
                        topBar.setPadding(dp(16), top + dp(8), dp(16), 0)
                        // Adds the bottom inset to the 40dp padding so the last rows can scroll
                        // above the navigation bar.
                        ing.setPadding(dp(20), dp(24), dp(20), dp(40) + bottom)
                }

                // Applies the section colour right away, so the screen is coloured before any
                // photo has loaded.
                applyTint(tint)
                // quando a foto carrega, a cor tirada dela passa a tingir o ecrã
                Images.into(img, r, resources.displayMetrics.widthPixels) { photo ->
                        applyTint(Images.tint(photo, tint))
                }
                // Fills the portion label, the servings and cost stats, the shopping button and
                // the ingredient rows for the starting n.
                setPortions(n)
                // pedido para fotografar o prato ao abrir: abre a câmara
                if (intent.getBooleanExtra("fotografar", false) && savedStateFresh) {
                        // Cleared before the camera starts, so that a second run of this code in
                        // the same instance cannot open the camera again; a recreated instance
                        // starts with it cleared.
                        savedStateFresh = false
                        DishPhotos.start(this, r)
                }
        }

        // ---------- Feitas por vocês ----------

        /** A caixa "Feitas por vocês": as fotos do prato e o cartão para tirar uma nova. */
        private fun fillMade() {
                // Rebuilt from scratch every time, so deleting a photo or adding one leaves no
                // stale thumbnails or counts behind.
                madeBox.removeAllViews()
                // Photos are listed per recipe id; the list size decides both the counter in the
                // header and the empty-state hint.
                val photos = DishPhotos.list(this, r.id)
                madeBox.addView(
                        hbox(8).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(text(tr("Feitas por vocês", "Made by you"), 18f, Color.WHITE, 800, 1), lp(0, WRAP_CONTENT, 1f))
                                // The "n photos" counter is only shown when there is at least one
                                // photo.
                                if (photos.isNotEmpty())
                                        addView(
                                                text(
                                                        count(photos.size, "foto", "fotos", "photo", "photos"),
                                                        13f,
                                                        0xFFF5E4E1.toInt(),
                                                        600,
                                                        1
                                                )
                                        )
                        }
                )
                // The camera card and every thumbnail share this 118dp square size, and the same
                // value is passed to the decoder as the target size.
                val thumbPx = dp(118)
                val row = hbox(8)
                // primeiro cartão: fotografar o prato
                val take =
                        vbox(2).apply {
                                gravity = Gravity.CENTER
                                setPadding(dp(8), 0, dp(8), 0)
                                // Translucent white fill with a 2dp lighter border, 16dp corners,
                                // so the camera card stands out from the photos.
                                background = round(0x1FFFFFFF, dpf(16f), dp(2), 0xB3FFFFFF.toInt())
                                addView(text("📷", 22f, Color.WHITE, 400, 1).apply { gravity = Gravity.CENTER })
                                addView(text(tr("Fotografar o meu prato", "Photograph my dish"), 13f, Color.WHITE, 800, 2).apply { gravity = Gravity.CENTER })
                                // The star amount shown here matches the 30 stars promised in the
                                // empty-state text below; keep the two together.
                                addView(text("+30 ⭐", 12f, 0xFFF2B33D.toInt(), 800, 1).apply { gravity = Gravity.CENTER })
                                isClickable = true
                                // Opens the same camera flow as the "fotografar" extra; the result
                                // comes back through onActivityResult.
                                setOnClickListener { DishPhotos.start(this@RecipeActivity, r) }
                        }
                row.addView(take, LinearLayout.LayoutParams(thumbPx, thumbPx))
                // Each saved photo gets its own thumbnail view, placed after the camera card in
                // list order.
                photos.forEach { f ->
                        val iv =
                                ImageView(this).apply {
                                        scaleType = ImageView.ScaleType.CENTER_CROP
                                        // Clipping to the outline of the rounded background (set
                                        // just below) gives the photo 16dp rounded corners.
                                        clipToOutline = true
                                        background = round(0x33000000, dpf(16f))
                                        outlineProvider = ViewOutlineProvider.BACKGROUND
                                        // toque longo: apagar a foto, com confirmação
                                        setOnLongClickListener {
                                                // Deleting removes the file and calls fillMade
                                                // again, so the strip and the counter update at
                                                // once; Cancel does nothing.
                                                AlertDialog.Builder(this@RecipeActivity)
                                                        .setTitle(tr("Apagar esta foto?", "Delete this photo?"))
                                                        .setPositiveButton(tr("Apagar", "Delete")) { _, _ -> DishPhotos.delete(f); fillMade() }
                                                        .setNegativeButton(tr("Cancelar", "Cancel"), null)
                                                        .show()
                                                // Returning true consumes the long press, so no
                                                // other click handling runs on the thumbnail.
                                                true
                                        }
                                }
                        // The view is placed in the row before its bitmap exists, so the strip
                        // keeps its layout while thumbnails load.
                        row.addView(iv, LinearLayout.LayoutParams(thumbPx, thumbPx))
                        // o decode fica fora da UI thread para não bloquear o ecrã
                        Thread {
                                // One thread per photo decodes the thumbnail at thumbPx; only
                                // setting the bitmap has to go back to the UI thread.
                                val bmp = DishPhotos.thumb(f, thumbPx)
                                runOnUiThread { iv.setImageBitmap(bmp) }
                        }.start()
                }
                // Wrapped in a horizontal scroller so any number of thumbnails fits on one line.
                madeBox.addView(hscroll(row))
                // The hint is only added when there are no photos yet; the camera card is shown
                // either way.
                if (photos.isEmpty())
                        madeBox.addView(
                                text(
                                        tr(
                                                "Fizeste esta receita? Tira uma foto ao teu prato e ganha 30 estrelas.",
                                                "Made this recipe? Take a photo of your dish and earn 30 stars."
                                        ),
                                        13f,
                                        0xFFF5E4E1.toInt(),
                                        400,
                                        3
                                )
                        )
        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(req: Int, res: Int, data: Intent?) {
                // DishPhotos returns true when the result belongs to its camera request; the strip
                // is rebuilt only when a file came back, so a cancelled capture changes nothing.
                if (DishPhotos.onResult(this, req, res, data) { f -> if (f != null) fillMade() })
                        return
                // Results that DishPhotos did not handle fall through to the default Activity
                // handling.
                super.onActivityResult(req, res, data)
        }

        private fun applyTint(c: Int) {
                // Storing the colour makes later readers of tint use it, but views that already
                // copied the old tint during build() keep their old colour.
                tint = c
                // The panel, the status scrim, the header fade and the window background all
                // receive the same colour, so they read as one surface.
                panel.setBackgroundColor(c)
                // barra de estado com a mesma cor do painel
                statusScrim.setBackgroundColor(c)
                // feather: transparente -> cor sólida, de cima para baixo na base da foto
                heroFade.background =
                        GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                intArrayOf(
                                        c and 0x00FFFFFF,
                                        c
                                )
                        )
                // rubber-band no topo
                window.decorView.setBackgroundColor(c)
        }

        /** n porções (de 1 a 24): escala as quantidades dos ingredientes e o custo. */
        private fun setPortions(value: Int) {
                // Clamps to 1..24 before anything else, so the stepper buttons can pass n − 1 or n
                // + 1 freely; 0 becomes 1 and 30 becomes 24.
                n = value.coerceIn(1, 24)
                // Scale factor against the recipe's own servings: with 4 servings and n = 6, f = 6
                // / 4 = 1.5.
                val f = n.toDouble() / r.servings
                // count chooses the singular or plural form for n in each language, for example "1
                // porção" or "6 porções".
                portionsLabel.text =
                        count(
                                n,
                                "porção",
                                "porções",
                                "serving",
                                "servings"
                        )
                // The servings stat in the panel shows only the number, without a unit.
                portionsStat.text = "$n"
                // Cost scales linearly with f: a 10-euro recipe for 4 at n = 6 costs 10 × 1.5 =
                // 15.
                val cost = r.costTotal * f
                // Zero or negative cost, meaning no prices are known, shows "–" instead of an
                // amount.
                costLabel.text = if (cost > 0) eur(cost) else "–"
                // The shopping button shows the amount only when there is one, otherwise just
                // "Lista de compras"/"Shopping list".
                costBtnLabel.text =
                        tr("Lista de compras", "Shopping list") + if (cost > 0) " · ${eur(cost)}" else ""

                // All rows are recreated on every change, so each one shows the quantity for the
                // current f.
                ingBox.removeAllViews()
                // Groups keep their order; a group with no name adds its items without a heading.
                r.groups.forEach { g ->
                        g.name?.let {
                                ingBox.addView(
                                        text(
                                                        it.uppercase(),
                                                        12f,
                                                        MUTED,
                                                        700
                                                )
                                                .apply {
                                                        letterSpacing = 0.06f
                                                        setPadding(
                                                                0,
                                                                dp(14),
                                                                0,
                                                                dp(2)
                                                        )
                                                }
                                )
                        }
                        // Each item row shows the quantity, scaled by qtyFor with the factor f, in
                        // a fixed 82dp column, then the name taking the remaining width.
                        g.items.forEach { item ->
                                ingBox.addView(
                                        hbox(12).apply {
                                                        gravity = Gravity.TOP
                                                        setPadding(0, dp(11), 0, dp(11))
                                                        // A 1dp line at the bottom of each row separates the
                                                        // ingredients.
                                                        background = bottomLine()
                                                        addView(
                                                                text(
                                                                        qtyFor(item, f),
                                                                        15f,
                                                                        0xFF8A5650.toInt(),
                                                                        700
                                                                ),
                                                                LinearLayout.LayoutParams(dp(82), WRAP_CONTENT)
                                                        )
                                                        addView(
                                                                text(
                                                                        item.name,
                                                                        15f,
                                                                        INK
                                                                )
                                                                        .apply {
                                                                                setLineSpacing(
                                                                                        0f,
                                                                                        1.2f
                                                                                )
                                                                        },
                                                                lp(0, WRAP_CONTENT, 1f)
                                                        )
                                                }
                                )
                        }
                }
                // Checks allItems rather than groups, so the message appears whenever there are no
                // items, even if empty groups exist.
                if (r.allItems.isEmpty())
                        ingBox.addView(
                                text(
                                        tr("Esta receita ainda não tem ingredientes.", "This recipe has no ingredients yet."),
                                        15f,
                                        MUTED
                                )
                        )
        }

        private fun cook() {
                // Without steps the cook screen has nothing to show, so a toast is shown and
                // nothing is started.
                if (r.steps.isEmpty()) {
                        toast(tr("Esta receita ainda não tem passos.", "This recipe has no steps yet."))
                        return
                }
                // Passes n so the cooking screen uses the same portion count as this one.
                startActivity(
                        Intent(this, CookActivity::class.java)
                                .putExtra("id", r.id)
                                .putExtra("n", n)
                )
        }

        private fun shop() {
                // The basket reward is recorded every time shopping is opened, before the shopping
                // screen starts.
                Stars.onBasket(this, r.id)
                startActivity(
                        Intent(this, ShoppingActivity::class.java)
                                .putExtra("id", r.id)
                                .putExtra("n", n)
                )
        }

        private fun confirmDelete() {
                // The recipe title is the dialog message, so the user sees which recipe is about
                // to be deleted.
                AlertDialog.Builder(this)
                        .setTitle(tr("Apagar receita?", "Delete this recipe?"))
                        .setMessage(r.title)
                        .setPositiveButton(tr("Apagar", "Delete")) { _, _ ->
                                Store.deleteImported(this, r.id)
                                // Closes the screen after deleting, since the recipe it shows is
                                // gone.
                                finish()
                        }
                        .setNegativeButton(tr("Cancelar", "Cancel"), null)
                        .show()
        }

        /**
         * Builds a label/value column; the value view is passed in so the caller can keep a
         * reference to it and update it later.
         */
        private fun stat(label: String, value: TextView, line: Boolean) =
                vbox(3).apply {
                        // With line = true, the column gets a left hairline and 10dp of space
                        // between that line and the text.
                        if (line) {
                                setPadding(dp(10), 0, 0, 0)
                                background = leftLine()
                        }
                        addView(text(label, 11f, 0xFFF5E4E1.toInt()))
                        addView(value)
                }

        /**
         * Builds an icon-over-label tile; primary tiles are white with the brown foreground, the
         * rest translucent white with white content.
         */
        private fun actionTile(res: Int, label: String, primary: Boolean, onClick: () -> Unit) =
                vbox(4).apply {
                        gravity = Gravity.CENTER
                        bg(
                                if (primary) Color.WHITE else 0x26FFFFFF,
                                corners = 14,
                                ripple = true
                        )
                        // The icon and the label share one foreground colour, so primary and plain
                        // tiles differ only in fill and text weight.
                        val fg = if (primary) 0xFF8A5650.toInt() else Color.WHITE
                        addView(
                                icon(res, 20, fg),
                                LinearLayout.LayoutParams(dp(20), dp(20)).apply {
                                        gravity = Gravity.CENTER_HORIZONTAL
                                }
                        )
                        addView(
                                text(
                                        label,
                                        13f,
                                        fg,
                                        if (primary) 700 else 600,
                                        1
                                )
                                        .apply {
                                                gravity = Gravity.CENTER
                                        },
                                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                        )
                        // leitor de ecrã: sem isto, o cartão seria só um ícone sem nome
                        contentDescription = label
                        setOnClickListener { onClick() }
                }

        /**
         * A white card showing a value in its own accent colour over a grey label, used for each
         * nutrition figure.
         */
        private fun macro(v: String, l: String, c: Int) =
                vbox(2).apply {
                        setPadding(dp(10), dp(10), dp(10), dp(10))
                        bg(Color.WHITE, corners = 12)
                        addView(text(v, 19f, c, 800))
                        addView(text(l, 12f, MUTED))
                }

        /**
         * Uses a text view as a 36dp round button; contentDescription gives screen readers a
         * spoken name in place of the bare symbol.
         */
        private fun stepBtn(t: String, desc: String, onClick: () -> Unit) =
                text(t, 20f, INK, 500).apply {
                        gravity = Gravity.CENTER
                        contentDescription = desc
                        bg(Color.WHITE, corners = 18, ripple = true)
                        setOnClickListener { onClick() }
                        // The layout params are set here, so the stepper adds the button without
                        // passing its own.
                        layoutParams = LinearLayout.LayoutParams(dp(36), dp(36))
                }

        /**
         * A card that opens the recipe's video link in whatever app handles it.
         */
        private fun videoCard(url: String) = hbox(12).apply {
                setPadding(dp(12), dp(12), dp(12), dp(12))
                bg(0x26000000, corners = 14, ripple = true)
                setOnClickListener {
                        // Any exception from parsing or starting the view intent is caught, so a
                        // link no app can open simply does nothing.
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
                val left = vbox(3)
                left.addView(
                        text(tr("VER O VÍDEO ORIGINAL", "WATCH THE ORIGINAL VIDEO"), 11f, 0xFFF5E4E1.toInt(), 700)
                                .apply { letterSpacing = 0.06f }
                )
                // Shows the platform name from the link, plus " · " and the short source when
                // there is one.
                left.addView(text(platformOf(url) + (r.sourceShort?.let { " · $it" } ?: ""), 15f, Color.WHITE, 600, 1))
                left.addView(text(url.removePrefix("https://").removePrefix("www."), 12f, 0xFFF5E4E1.toInt(), 400, 1))
                addView(left, lp(0, WRAP_CONTENT, 1f))
                addView(
                        FrameLayout(this@RecipeActivity).apply {
                                bg(Color.WHITE, corners = 18)
                                addView(icon(R.drawable.ic_play, 16, 0xFF8A5650.toInt()), FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER))
                        },
                        LinearLayout.LayoutParams(dp(36), dp(36))
                )
        }

        /**
         * A single translucent white layer, 1dp high and stretched along the top edge, gives the
         * stats row its top hairline.
         */
        private fun topLine() = LayerDrawable(arrayOf(round(0x33FFFFFF, 0f)))
                .apply { setLayerHeight(0, dp(1)); setLayerGravity(0, Gravity.TOP or Gravity.FILL_HORIZONTAL) }
        /**
         * The same hairline standing 1dp wide along the start edge, used as the divider between
         * stats.
         */
        private fun leftLine() = LayerDrawable(arrayOf(round(0x33FFFFFF, 0f)))
                .apply { setLayerWidth(0, dp(1)); setLayerGravity(0, Gravity.START or Gravity.FILL_VERTICAL) }
        /**
         * A light grey 1dp line at the bottom edge separates the ingredient rows on the white
         * card.
         */
        private fun bottomLine() = LayerDrawable(arrayOf(round(LINE, 0f)))
                .apply { setLayerHeight(0, dp(1)); setLayerGravity(0, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL) }
}
