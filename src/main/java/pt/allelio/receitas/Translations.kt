/*
 * Translates Portuguese interface and recipe labels into English when Lang.en is set, and
 * otherwise returns them unchanged. Every mapper falls back to its input, so unknown values appear
 * as given.
 */
package pt.allelio.receitas

/**
 * This name is not passed through tr, so it stays the same in both languages.
 */
const val APP_NAME = "PanYolk"

/**
 * Lang.en is read on every call, so text built before Lang.set keeps its old language.
 */
fun tr(pt: String, en: String): String = if (Lang.en) en else pt
/**
 * Only n == 1 takes the singular; count(2, "receita", "receitas", "recipe", "recipes") in English
 * gives "2 recipes".
 */
fun count(n: Int, ptOne: String, ptMany: String, enOne: String, enMany: String): String = "$n " +
    (if (n == 1) tr(ptOne, enOne) else tr(ptMany, enMany))
@JvmName("countOf") fun Int.count(ptOne: String, ptMany: String, enOne: String, enMany: String) = count(this, ptOne, ptMany, enOne, enMany)

/**
 * Matches the exact Portuguese section name, including case.
 */
fun sectionName(s: String): String = if (!Lang.en) s else when (s) {
    "Snacks" -> "Snacks"
    "Carne" -> "Meat"
    "Peixe" -> "Fish"
    "Sopas" -> "Soups"
    "Bebidas" -> "Drinks"
    "Sobremesas" -> "Desserts"
    "Pequeno-almoço" -> "Breakfast"
    "Festas" -> "Celebrations"
    "Queijos" -> "Cheeses"
    "Iogurtes" -> "Yogurts"
    "Robots de cozinha" -> "Kitchen robots"
    "Compotas" -> "Jams"
    "Sandes" -> "Sandwiches"
    "Fermentados" -> "Ferments"
    "Importadas" -> "Imported"
    "Pelo mundo" -> "Around the world"
    "Outras" -> "Other"
    else -> s
}

fun dietName(d: String): String = if (!Lang.en) d else when (d) {
    "Leve (até 400 kcal)" -> "Light (under 400 kcal)"
    "Rico em proteína" -> "High protein"
    "Vegetariano" -> "Vegetarian"
    "Vegano" -> "Vegan"
    "Sem glúten" -> "Gluten free"
    "Sem lactose" -> "Lactose free"
    "Low carb" -> "Low carb"
    else -> d
}

fun partyName(p: String): String {
    if (!Lang.en) return p
    // Matching is case-insensitive, so "Natal" and "NATAL" both give Christmas, while the fallback
    // keeps the original case.
    return when (p.lowercase()) {
        "natal" -> "Christmas"
        "páscoa", "pascoa" -> "Easter"
        "carnaval" -> "Carnival"
        "santos populares" -> "Summer festivals"
        "passagem de ano", "ano novo" -> "New Year"
        else -> p
    }
}

/**
 * Matches exactly. Singular and plural Portuguese forms map to the same English word, and "un"
 * maps to an empty string.
 */
fun unitName(u: String): String =
    if (!Lang.en) u else when (u) {
        "un" -> ""
        "q.b." -> "to taste"
        "fio" -> "drizzle"
        "pitada" -> "pinch"
        "dente" ->"cloves"
        "dentes" -> "cloves"
        "fatia" -> "slices"
        "fatias" -> "slices"
        "folha" -> "leaves"
        "folhas" -> "leaves"
        "lata" -> "cans"
        "latas" -> "cans"
        "copo" -> "glasses"
        "copos" -> "glasses"
        "ramo" -> "bunch"
        "molho" -> "bunch"
        "colher de sopa" -> "tbsp"
        "colheres de sopa" -> "tbsp"
        "c. sopa" -> "tbsp"
        "colher de chá" -> "tsp"
        "colheres de chá" -> "tsp"
        "c. chá" -> "tsp"
        "embalagem" -> "pack"
        "chávenas" -> "cups"
        "chávena" -> "cups"
        else -> u
    }

/**
 * Case-insensitive, like partyName; masculine and feminine forms share one English word.
 */
fun methodName(m: String): String =
    if (!Lang.en) m else when (m.lowercase()) {
        "forno" -> "oven"
        "frigideira" -> "pan"
        "frito" -> "fried"
        "frita" -> "fried"
        "grelhado" -> "grilled"
        "grelhada" -> "grilled"
        "grelha" -> "grilled"
        "salteado" -> "sautéed"
        "salteada" -> "sautéed"
        "varinha" -> "blender"
        "liquidificadora" -> "blender"
        "cozido" -> "boiled"
        "cozida" -> "boiled"
        "assado" -> "roasted"
        "assada" -> "roasted"
        "panela" -> "pot"
        "fermentado" -> "fermented"
        "fermentação" -> "fermented"
        "sem forno" -> "no-bake"
        "air fryer" -> "air fryer"
        "estufado" -> "stewed"
        "estufada" -> "stewed"
        "panado" -> "breaded"
        "panada" -> "breaded"
        "tacho" -> "pot"
        "congelador" -> "freezer"
        "robot" -> "kitchen robot"
        "cru" -> "raw"
        "crua" -> "raw"
        "vapor" -> "steamed"
        else -> m
    }

/**
 * Tab labels; "Importadas" also appears as a section name above, with the same translation.
 */
fun tabName(t: String): String = if (!Lang.en) t else when (t) {
    "Para ti" -> "For you"
    "De quem segues" -> "Following"
    "Importadas" -> "Imported"
    "Guardadas" -> "Saved"
    "As minhas receitas" -> "My recipes"
    else -> t
}

/**
 * Cooking-frequency answers, matched exactly.
 */
fun cookName(c: String): String = if (!Lang.en) c else when (c) {
    "Todos os dias" -> "Every day"
    "Algumas vezes por semana" -> "A few times a week"
    "Raramente" -> "Rarely"
    else -> c
}
