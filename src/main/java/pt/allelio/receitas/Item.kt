/*
 * Holds one ingredient line: an optional numeric quantity, an optional textual quantity, an
 * optional unit, and a name.
 */
package pt.allelio.receitas

data class Item(val qty: Double?, val qtyText: String?, val unit: String?, val name: String)
