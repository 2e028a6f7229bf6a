/*
 * Turns pasted text into a JSON array of ingredient groups, each with "grupo" (a name or JSON
 * null) and "itens". Each non-empty line, stripped of a leading "-" or "•", becomes one item with
 * "quantidade", "unidade" and "ingrediente", read with a leading-quantity regex and the UNITS
 * list. A line ending in ":" closes the current group and opens a named one.
 */
package pt.allelio.receitas

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// Unidades reconhecidas no início do texto do ingrediente (as mais longas
// antes das mais curtas que são seu prefixo).
private val UNITS = listOf("kg", "g", "ml", "cl", "dl", "l",
    "colheres de sopa", "colher de sopa", "colheres de chá", "colher de chá", "c. sopa",
    "c. chá", "chávenas", "chávena", "copos", "copo", "latas", "lata", "dentes", "dente",
    "fatias", "fatia", "pitada", "un")

/**
 * Converte texto livre (uma linha por ingrediente) em grupos de ingredientes.
 * Linhas terminadas em ":" abrem um novo grupo.
 */
fun parseIngredients(text: String): JSONArray {
    val out = JSONArray()
    var group: String? = null
    var items = JSONArray()
    val fractions = mapOf("½" to 0.5, "¼" to 0.25, "¾" to 0.75)
    // Alternatives run from longest to shortest: "1 1/2", then "3/4", then an integer or decimal,
    // then a single unicode fraction; group 2 holds the rest of the line.
    val re = Regex("^(\\d+\\s+\\d+/\\d+|\\d+/\\d+|\\d+(?:[.,]\\d+)?|[½¼¾])\\s*(.*)$")

    // Fecha o grupo atual, se tiver itens ou nome
    fun flush() {
        // A leading unnamed group with no items is dropped, but a named heading with no items is
        // still kept.
        if (items.length() > 0 || group != null)
            out.put(JSONObject().put("grupo", group ?: JSONObject.NULL).put("itens", items))
    }

    for (raw in text.lines()) {
        val line = raw.trim().removePrefix("-").removePrefix("•").trim()
        if (line.isEmpty()) continue
        if (line.endsWith(":")) {
            flush()
            group = line.dropLast(1).trim()
            items = JSONArray()
            continue
        }
        val o = JSONObject()
        val m = re.find(line)
        val lower = line.lowercase(Locale.ROOT)
        // Checked before the quantity: "sal q.b." gives ingrediente "sal", unidade "q.b." and a
        // null quantity.
        if (lower.endsWith(" q.b.") || lower.endsWith(" qb")) {
            o.put("quantidade", JSONObject.NULL).put("unidade", "q.b.")
                .put("ingrediente", line.substringBeforeLast(" ").trim())
        } else if (m != null) {
            val q = m.groupValues[1]
            // Frações unicode, "1 1/2", "3/4" ou decimais com vírgula/ponto
            val qty = fractions[q] ?: if (q.contains("/")) {
                // "1 1/2" splits into "1" and "1/2" and sums to 1.5.
                q.split(" ").filter { !it.isBlank() }.sumOf { p ->
                    if (p.contains("/"))
                        p.substringBefore("/").toDouble() / p.substringAfter("/").toDouble()
                    else p.toDouble()
                }
            } else q.replace(',', '.').toDouble()
            var name = m.groupValues[2].trim()
            // A unit must be followed by a space: "200 g de farinha" gives unit "g" and, after
            // removing "de ", name "farinha".
            val unit = UNITS.firstOrNull { name.lowercase(Locale.ROOT).startsWith("$it ") }
            if (unit != null)
                name = name.substring(unit.length).trim().removePrefix("de ").trim()
            o.put("quantidade", qty).put("unidade", unit ?: JSONObject.NULL)
                .put("ingrediente", name.ifEmpty { line })
        } else {
            o.put("quantidade", JSONObject.NULL).put("unidade", JSONObject.NULL)
                .put("ingrediente", line)
        }
        items.put(o)
    }
    flush()
    return out
}
