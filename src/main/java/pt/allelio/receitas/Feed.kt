/*
 * Separates a single recipe from a labelled strip of recipes, each carrying a key.
 */
package pt.allelio.receitas

/** Um item do feed: receita, ou faixa de destaque com várias receitas. */
sealed class Feed(val key: String) {
    class Item(val r: Recipe) : Feed(r.id)
    class Highlight(val label: String, val diet: Boolean, val items: List<Recipe>)
        : Feed("h:$label")
}
