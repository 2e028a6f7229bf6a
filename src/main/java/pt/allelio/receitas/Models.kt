/*
 * Turns recipe JSON into Recipe values and formats numbers for display. parseRecipe reads
 * Portuguese field names, where loc() picks an "_en" variant when Lang.en is set and str() turns
 * JSON null or blank text into Kotlin null. Missing arrays become empty lists and missing numbers
 * fall back to defaults. Language is applied at parse time, so a Recipe keeps the texts chosen
 * when it was built. eur, minutes and qtyFor, with trimNum and halves, render money, times and
 * scaled ingredient amounts as short strings.
 */
package pt.allelio.receitas

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

// Internal recipe data model.
fun platformOf(url: String): String {
    val h = url.lowercase()
    return when {
        "youtu" in h -> "YouTube"
        "instagram" in h -> "Instagram"
        "tiktok" in h -> "TikTok"
        "facebook" in h || "fb.watch" in h -> "Facebook"
        "pinterest" in h || "pin.it" in h -> "Pinterest"
        else -> "Link"
    }
}

/** JSON helpers */
private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).ifBlank { null }

/** Localised key: in English mode prefer `<key>_en` when present, else the Portuguese source. */
private fun JSONObject.loc(k: String): String? =
    (if (Lang.en) str("${k}_en") else null) ?: str(k)

/**
 * The imported argument is OR'd with the JSON "importada" flag, so either one marks the recipe.
 */
fun parseRecipe(o: JSONObject, imported: Boolean = false): Recipe {
    // Missing nutrition becomes an empty object, so every nutrient reads as 0.
    val nut = o.optJSONObject("nutricao_por_dose") ?: JSONObject()
    val groups = mutableListOf<Group>()
    val ings = o.optJSONArray("ingredientes") ?: JSONArray()
    for (i in 0 until ings.length()) {
        // getJSONObject throws when an entry is not an object, which aborts the whole parse.
        val g = ings.getJSONObject(i)
        val items = mutableListOf<Item>()
        val itArr = g.optJSONArray("itens") ?: JSONArray()
        for (j in 0 until itArr.length()) {
            val x = itArr.getJSONObject(j)
            // Quantity is null when absent, JSON null or non-numeric (optDouble yields NaN);
            // qtyFor then shows text instead.
            items += Item(
                if (x.isNull("quantidade") || x.optDouble("quantidade").isNaN()) null else x.optDouble("quantidade"),
                x.loc("quantidade_texto"), x.str("unidade"),
                x.loc("ingrediente") ?: "")
        }
        groups += Group(g.loc("grupo"), items)
    }
    // Steps: prefer the English script when in EN mode (passos_en), else the Portuguese one.
    val steps = mutableListOf<String>()
    // English steps are used only when present and non-empty; an empty "passos_en" falls back to
    // "passos".
    val stepsArr = (if (Lang.en) o.optJSONArray("passos_en")?.takeIf { it.length() > 0 } else null)
        ?: (o.optJSONArray("passos") ?: JSONArray())
    for (i in 0 until stepsArr.length()) steps += stepsArr.optString(i)
    val diets = mutableListOf<String>()
    val dArr = o.optJSONArray("dietas") ?: JSONArray()
    for (i in 0 until dArr.length()) diets += dArr.optString(i)
    val methods = mutableListOf<String>()
    val mArr = o.optJSONArray("metodos") ?: JSONArray()
    for (i in 0 until mArr.length()) methods += mArr.optString(i)
    // Defaults keep the record usable: placeholder title, section "Importadas", doses at least 1,
    // NaN costs as 0, and skillet also set when the section is "Skillet".
    return Recipe(
        id = o.optString("id"), title = o.loc("titulo") ?: tr("Receita sem nome", "Untitled recipe"),
        section = o.optString("secao", "Importadas"), category = o.loc("categoria") ?: "",
        methods = methods, diets = diets,
        skillet = o.optBoolean("skillet", false) || o.optString("secao") == "Skillet",
        party = o.loc("festa")?.let { partyName(it) },
        servings = o.optInt("doses", 4).coerceAtLeast(1),
        prepMin = o.optInt("tempo_preparacao_min", 0), cookMin = o.optInt("tempo_cozedura_min", 0),
        totalMin = o.optInt("tempo_total_min", 0), extraTime = o.loc("tempo_extra"),
        costTotal = o.optDouble("custo_total_eur", 0.0).let { if (it.isNaN()) 0.0 else it },
        costServing = o.optDouble("custo_dose_eur", 0.0).let { if (it.isNaN()) 0.0 else it },
        kcal = nut.optInt("kcal", 0), protein = nut.optInt("proteina_g", 0),
        carbs = nut.optInt("hidratos_g", 0), fat = nut.optInt("gordura_g", 0),
        groups = groups, steps = steps, tip = o.loc("dica"), source = o.str("fonte"),
        video = o.str("video"), photo = o.str("foto"),
        imported = imported || o.optBoolean("importada", false),
        pending = o.optBoolean("pendente", false),
        importedAt = o.optLong("importada_em", 0L),
        json = o)
}

/**
 * Always Portuguese formatting, e.g. 3.5 gives "3,50 €".
 */
fun eur(v: Double) = "%.2f €".format(Locale("pt", "PT"), v)
/**
 * Zero or negative gives "–"; 45 gives "45 min", 120 gives "2 h", 135 gives "2 h 15".
 */
fun minutes(m: Int): String = when {
    m <= 0 -> "–"; m < 60 -> "$m min"; else -> { val h = m/60; val mm = m%60; if (mm == 0) "$h h" else "$h h $mm" }
}

/** Scale a quantity by the given factor and format it for display. */
fun qtyFor(it: Item, factor: Double): String {
    val q = it.qty; val unit = it.unit ?: ""
    // Without a quantity: the unit name if one exists, else the free text, else "q.b.".
    if (q == null) return if (unit.isNotBlank()) unitName(unit) else (it.qtyText ?: unitName("q.b."))
    val x = q * factor
    // Grams and millilitres from 20 up round to the nearest 5, e.g. 37 × 2 = 74 gives "75"; litres
    // and kilograms round to hundredths before trimNum; other units use quarter fractions.
    val txt = when (unit) {
        "g", "ml" -> if (x >= 20) "${Math.round(x/5.0)*5}" else trimNum(x)
        "l", "kg" -> trimNum(Math.round(x*100)/100.0)
        else -> halves(x)
    }
    // Blank or "un" units show the bare number, e.g. "2½".
    return if (unit.isBlank() || unit == "un") txt else "$txt ${unitName(unit)}"
}
private fun trimNum(v: Double): String {
    // One decimal with a comma; whole values drop it, e.g. 2.0 gives "2" and 2.46 gives "2,5".
    val r = Math.round(v*10)/10.0
    return if (r == Math.floor(r)) "${r.toLong()}" else r.toString().replace('.', ',')
}
private fun halves(v: Double): String {
    // Nearest quarter, never below 0.25, e.g. 1.6 gives "1½" and 0.1 gives "¼".
    val r = maxOf(0.25, Math.round(v*4)/4.0)
    val whole = Math.floor(r).toLong(); val frac = r - whole
    val f = when (frac) { 0.25 -> "¼"; 0.5 -> "½"; 0.75 -> "¾"; else -> "" }
    return if (whole == 0L) f else "$whole$f"
}
