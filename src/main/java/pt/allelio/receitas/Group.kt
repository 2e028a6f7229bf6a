package pt.allelio.receitas

/** Um grupo: título opcional + itens. */
data class Group(val name: String?, val items: List<Item>)
