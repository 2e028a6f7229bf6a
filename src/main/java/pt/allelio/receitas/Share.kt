/*
 * Builds a plain-text version of a recipe (title, time and servings, ingredients, numbered steps
 * and an optional video link) and offers it through the system share chooser.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Intent

fun shareRecipe(a: Activity, r: Recipe) {
    val sb = StringBuilder()
    sb.append(r.title).append("\n")
    // The time and servings line is left out entirely when totalMin is 0 or less.
    if (r.totalMin > 0) sb.append(minutes(r.totalMin)).append(" · ").append(r.servings)
        .append(tr(" porções\n", " servings\n"))
    sb.append(tr("\nIngredientes\n", "\nIngredients\n"))
    for (it in r.allItems) sb.append("• ").append(qtyFor(it, 1.0)).append(" ").append(it.name).append("\n")
    sb.append(tr("\nPreparação\n", "\nMethod\n"))
    for ((i, s) in r.steps.withIndex()) sb.append("${i + 1}. $s\n")
    // The video link ends the text, with no trailing newline.
    r.video?.let { sb.append(tr("\nVídeo: ", "\nVideo: ")).append(it) }
    a.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sb.toString()), r.title))
}
@JvmName("shareRecipeOf") fun Activity.shareRecipe(r: Recipe) = shareRecipe(this, r)
