package pt.allelio.receitas

import org.json.JSONObject

data class Recipe(
    val id: String,
    val title: String,
    val section: String,
    val category: String,
    val methods: List<String>,
    val diets: List<String>,
    val skillet: Boolean,
    val party: String?,
    val servings: Int,
    val prepMin: Int,
    val cookMin: Int,
    val totalMin: Int,
    val extraTime: String?,
    val costTotal: Double,
    val costServing: Double,
    val kcal: Int,
    val protein: Int,
    val carbs: Int,
    val fat: Int,
    val groups: List<Group>,
    val steps: List<String>,
    val tip: String?,
    val source: String?,
    val video: String?,
    val photo: String?,
    val imported: Boolean = false,
    val pending: Boolean = false,
    val importedAt: Long = 0L,
    val json: JSONObject
) {
    val allItems: List<Item> get() = groups.flatMap { it.items }

    // ---------- autoria ----------

    val own: Boolean get() = json.optBoolean("minha", false)

    // Rótulo curto de origem.
    val sourceLabel: String
        get() = if (own) tr("Receita tua", "Your recipe") else (video?.let(::platformOf) ?: tr("Receita da casa", "House recipe"))

    // Autor: nas tuas receitas vem do campo "autor"; nas importadas é o
    // canal de origem; nas da casa, o autor explícito ou o da convidada.
    val author: String get() = when {
        own -> json.optString("autor").ifBlank { tr("", "") }
        imported -> sourceShort?.removePrefix("@")?.trim()?.ifBlank { null } ?: sourceLabel
        else -> json.optString("autor").ifBlank { null } ?: guest?.first ?: ""
    }

    // Convidada: nome e handle extraídos da fonte, só nas receitas da casa.
    val guest: Pair<String, String>? get() {
        if (own || imported) return null
        val m = Regex("").find(source ?: return null) ?: return null
        return Pair(m.groupValues[1].trim(), m.groupValues[2])
    }
    val authorKey: String get() = if (own) "eu" else author.lowercase().trim()

    // Canal de origem curto: primeira linha da fonte, sem link nem sufixos,
    // até 60 caracteres.
    val sourceShort: String? get() {
        val s = source ?: return null
        return s.substringBefore("\n").substringBefore(" http").substringBefore(" (").substringBefore(" - ").trim().trimEnd(*charArrayOf()).trim().take(60).ifBlank { null }
    }

    // Handle da origem. Importadas: a fonte quando começa por "@", senão o
    // autor; da casa: o handle da convidada, se houver.
    val handle: String get() = when {
        own -> "@" + Regex("").replace(author.lowercase(), ".").trim(*charArrayOf())
        imported -> source?.takeIf { it.startsWith("@") } ?: author
        else -> guest?.second ?: ("@" + "".lowercase())
    }
}
