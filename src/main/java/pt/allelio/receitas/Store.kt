/*
 * Keeps the app's on-device state in one object: recipes from the bundled asset and from an
 * imported-recipes file in app storage, plus favourites, basket, follows, profile and server
 * settings in one SharedPreferences file named "receitas". Both recipe lists are cached in memory
 * after the first read, so every change to the imported list updates the cache and rewrites the
 * file together, as saveImported and deleteImported do. Registration, ratings and feedback all go
 * through queue, which appends to a JSON array stored in preferences and then calls flush. flush
 * posts each item on a background thread and keeps only those that failed for a reason worth
 * retrying.
 */
package pt.allelio.receitas

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Dados do utilizador guardados no aparelho (favoritos, cesto, perfil, ligação à API). */
object Store {

    /**
     * Used by sectionColor for the Skillet section, so that colour is defined in one place.
     */
    const val SKILLET = 0xFFB83A26.toInt()

    /** As secções do catálogo. */
    val SECTIONS = listOf("Skillet", "Pequeno-almoço", "Carne", "Peixe", "Sopas", "Sandes", "Festas",
                          "Pelo mundo", "Robots de cozinha", "Compotas", "Sobremesas", "Iogurtes", "Snacks",
                          "Bebidas", "Fermentados", "Queijos")

    /**
     * These strings are the keys that dietColor matches exactly; any other spelling gets the
     * fallback colour.
     */
    val DIETS        = listOf("Low carb", "Rico em proteína", "Leve (até 400 kcal)",
                              "Vegetariano", "Vegano", "Sem glúten", "Sem lactose")

    /** Rótulos são funções para ficarem na língua certa quando se muda de idioma em runtime. */
    val GENDERS: List<Pair<String, () -> String>> = listOf(
        "m" to { tr("Masculino", "Male") },
        "f" to { tr("Feminino", "Female") },
        "x" to { tr("Prefiro não dizer", "Prefer not to say") },
    )

    /** A cor de uma chave da dieta. */
    fun dietColor(d: String) = when (d) {
        "Low carb" -> 0xFF2A5D70.toInt()
        "Leve (até 400 kcal)" -> 0xFF55602A.toInt()
        "Vegano" -> 0xFF2E5A40.toInt()
        "Vegetariano" -> 0xFF3E6A3A.toInt()
        "Rico em proteína" -> 0xFF8A3A2E.toInt()
        "Sem lactose" -> 0xFF4A4E7A.toInt()
        "Sem glúten" -> 0xFF8A6418.toInt()
        else -> 0xFF4A3A30.toInt()
    }

    /** A cor da secção. */
    fun sectionColor(s: String) = when (s) {
        
        "Skillet" -> SKILLET
        "Pequeno-almoço" -> 0xFF8A5A1E.toInt()
        "Carne" -> 0xFF8A3A2E.toInt()
        "Peixe" -> 0xFF2A5D70.toInt()
        "Sopas" -> 0xFF55602A.toInt()
        "Sandes" -> 0xFF8A6418.toInt()
        "Festas" -> 0xFF7A2A3A.toInt()
        "Pelo mundo" -> 0xFF2E5A5A.toInt()
        "Robots de cozinha" -> 0xFF3E4C58.toInt()
        "Compotas" -> 0xFF8A2E4E.toInt()
        "Sobremesas" -> 0xFF7A4A1E.toInt()
        "Iogurtes" -> 0xFF5A6E8A.toInt()
        "Snacks" -> 0xFF6A5A22.toInt()
        "Bebidas" -> 0xFF8A4A18.toInt()
        "Fermentados" -> 0xFF4E5A2A.toInt()
        "Queijos" -> 0xFF8A6A2A.toInt()
        else -> 0xFF4A3A30.toInt()
    }
    
    /** A linha por baixo do título de cada secção. */
    fun sectionSubtitle(s: String) = when (s) {
        
        "Skillet" -> tr("Tudo numa só frigideira", "Everything in one pan")
        "Pequeno-almoço" -> tr("Papas, panquecas e ovos", "Porridge, pancakes and eggs")
        "Carne" -> tr("Frango, peru, vaca e porco", "Chicken, turkey, beef and pork")
        "Peixe" -> tr("Bacalhau, salmão, pescada e mais", "Cod, salmon, hake and more")
        "Sopas" -> tr("Caldos, cremes e açordas", "Broths, creamy soups and bread soups")
        "Festas" -> tr("Natal, Páscoa e outras datas", "Christmas, Easter and other holidays")
        "Pelo mundo" -> tr("Clássicos de Espanha, Brasil, Itália e mais", "Classics from Spain, Brazil, Italy and beyond")
        "Robots de cozinha" -> tr("Bimby, Cookeo e afins", "Thermomix, Cookeo and similar")
        "Compotas" -> tr("Doces de fruta sem açúcar refinado", "Fruit jams without refined sugar")
        "Sobremesas" -> tr("Doces e bolos mais leves", "Lighter sweets and cakes")
        "Iogurtes" -> tr("Naturais, com fruta, aromatizados e para beber", "Plain, fruity, flavoured and drinkable")
        "Snacks" -> tr("Petiscos e lanches saudáveis", "Healthy bites and snacks")
        "Bebidas" -> tr("Chás, infusões e batidos", "Teas, infusions and smoothies")
        "Fermentados" -> tr("Chucrute, kimchi, kéfir e kombucha", "Sauerkraut, kimchi, kefir and kombucha")
        "Queijos" -> tr("Queijos e laticínios caseiros", "Homemade cheese and dairy")
        "Sandes" -> tr("Bifanas, pregos e francesinhas", "Pork and steak sandwiches, francesinhas")
        else -> ""
    }

    /**
     * Membership is decided per section name, so one recipe can appear in several sections.
     * Skillet reads only the skillet flag, and Robots de cozinha accepts any method containing
     * "robot" in any case. Festas accepts the section or any non-null party. Every other name
     * compares r.section exactly, so a Carne recipe with a robot method shows under both Carne and
     * Robots de cozinha.
     */
    fun inSection(r: Recipe, s: String) = when (s) {
        "Skillet" -> r.skillet
        "Festas" -> r.section == "Festas" || r.party != null
        "Robots de cozinha" -> r.methods.any { it.lowercase().contains("robot") }
        else -> r.section == s
    }
    

    /**
     * Null means not loaded yet. resetCache sets both lists back to null, and the next call reads
     * them from disk again.
     */
    private var catalogue: List<Recipe>? = null
    private var imported: List<Recipe>? = null

    /** Libertar memória: tudo isto não é mais que JSON em disco, recarrega-se. */
    fun resetCache() { catalogue = null; imported = null }

    /**
     * Imported recipes come first, so find returns the imported copy when an id also exists in the
     * catalogue.
     */
    fun all(ctx: Context): List<Recipe> = imported(ctx) + catalogue(ctx)

    fun catalogue(ctx: Context): List<Recipe> {
        catalogue?.let { return it }
        // The whole asset is read and parsed in one go. A parse error propagates and leaves the
        // cache null, so the next call tries again.
        val txt = ctx.assets.open("receitas.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val arr = JSONObject(txt).getJSONArray("receitas")
        val list = (0 until arr.length()).map { parseRecipe(arr.getJSONObject(it)) }
        catalogue = list
        return list
    }

    /** Ficheiro das importadas. */
    private fun importedFile(ctx: Context) = File(ctx.filesDir, "importadas.json")

    /** Lida no disco UMA vez (cache) e faz backup automático se o ficheiro se corromper. */
    fun imported(ctx: Context): List<Recipe> {
        imported?.let { return it }
        val f = importedFile(ctx)
        val list = mutableListOf<Recipe>()
        // The outer runCatching covers only reading the file and parsing the top-level array. A
        // bad single item is skipped by the inner runCatching, so only an unreadable file triggers
        // the backup copy.
        if (f.exists()) runCatching {
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length())
                // Uma receita com um campo inválido NÃO deita abaixo as outras todas.
                runCatching { list += parseRecipe(arr.getJSONObject(i), true) }
        }.onFailure {
            // Ficheiro corrompido: guarda uma cópia de segurança em vez de o apagar.
            f.copyTo(File(ctx.filesDir, "importadas-${System.currentTimeMillis()}.bak"), overwrite = false)
        }
        // Newest first by importedAt. saveImported relies on this order when it puts a new recipe
        // at index 0.
        if (list.size > 1) list.sortByDescending { it.importedAt }
        imported = list
        return list
    }

    /** Grava em ficheiro temporário e renomeia por cima (sem ficheiro a meio se o telemóvel morrer agora). */
    private fun writeImported(ctx: Context, arr: JSONArray) {
        // The temporary file sits in the same directory as the target, so the rename replaces
        // importedFile in one step.
        val tmp = File(ctx.filesDir, "importadas.json.tmp")
        tmp.writeText(arr.toString())
        // If the rename fails, the array is written straight to the real file and the temporary
        // copy is removed.
        if (!tmp.renameTo(importedFile(ctx))) {
            importedFile(ctx).writeText(arr.toString())
            tmp.delete()
        }
    }

    /**
     * Saving replaces by id: any entry with the same id is dropped and the new recipe goes to the
     * front. The whole list is then rewritten from each recipe's json, and the file always mirrors
     * the cache.
     */
    fun saveImported(ctx: Context, o: JSONObject): Recipe {
        val recipe = parseRecipe(o, true)
        val list = imported(ctx).toMutableList()
        list.removeAll { it.id == recipe.id }
        list.add(0, recipe)                 
        imported = list
        val arr = JSONArray(); list.forEach { arr.put(it.json) }
        writeImported(ctx, arr)
        return recipe
    }

    /**
     * Also removes the photo at fotos/<id>.jpg. If no photo exists, the delete just returns false
     * and nothing else changes.
     */
    fun deleteImported(ctx: Context, id: String) {
        val list = imported(ctx).toMutableList()
        list.removeAll { it.id == id }
        imported = list
        val arr = JSONArray(); list.forEach { arr.put(it.json) }
        writeImported(ctx, arr)
        File(ctx.filesDir, "fotos/$id.jpg").delete()
    }

    /** Todas as receitas tuas: as importadas + as do catálogo marcadas como importadas. */
    fun importedAll(ctx: Context): List<Recipe> =
        imported(ctx) + catalogue(ctx).filter { it.imported }.sortedByDescending { it.importedAt }

    fun find(ctx: Context, id: String?): Recipe? = all(ctx).find { it.id == id }

    // ---------- favoritos ----------

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("receitas", Context.MODE_PRIVATE)

    /**
     * All favourite checks read the same "fav" string set, so isFav, toggleFav and favourites
     * always agree.
     */
    fun isFav(ctx: Context, id: String) = prefs(ctx).getStringSet("fav", emptySet())!!.contains(id)

    fun toggleFav(ctx: Context, id: String): Boolean {
        // Works on a copy, because the set returned by getStringSet must not be modified in place.
        val set = prefs(ctx).getStringSet("fav", emptySet())!!.toMutableSet()
        // remove returns true only if the id was present. With {"a"}, toggling "a" leaves {} and
        // returns false, and toggling "b" gives {"a","b"} and returns true.
        val now = if (set.remove(id)) false else { set.add(id); true }
        prefs(ctx).edit().putStringSet("fav", set).apply()
        return now
    }

    /**
     * Ids whose recipe no longer exists are simply not matched. The result keeps the order of
     * all(), not the order in which recipes were favourited.
     */
    fun favourites(ctx: Context): List<Recipe> {
        val ids = prefs(ctx).getStringSet("fav", emptySet())!!
        return all(ctx).filter { it.id in ids }
    }

    // ---------- ligação à API ----------

    fun serverUrl(ctx: Context) = prefs(ctx).getString("server", "")!!.trim()
        .ifBlank { "https://recipes.example/api" }.trimEnd('/')
    /**
     * The key is stored trimmed by saveServer and trimmed again on read, so stray spaces never
     * reach the server.
     */
    fun serverKey(ctx: Context) = prefs(ctx).getString("key", "")!!.trim()
    fun saveServer(ctx: Context, url: String, key: String) {
        prefs(ctx).edit().putString("server", url.trim()).putString("key", key.trim()).apply()
    }

    // ---------- reconhecimento de itens do cesto (por receita) ----------

    /** Itens que ESTA receita já apanhou do cesto. */
    fun gotItems(ctx: Context, id: String): MutableSet<String> =
        prefs(ctx).getStringSet("got_$id", emptySet())!!.toMutableSet()

    /**
     * Each recipe keeps its own set under the key got_<id>. An empty set is stored as is rather
     * than removed.
     */
    fun setGotItems(ctx: Context, id: String, s: Set<String>) {
        prefs(ctx).edit().putStringSet("got_$id", s).apply()
    }

    // ---------- cesto: receitas e porções ----------

    fun basket(ctx: Context): LinkedHashMap<String, Int> {
        // A malformed or missing "cesto" value gives an empty basket instead of an exception.
        val o = runCatching { JSONObject(prefs(ctx).getString("cesto", "{}")!!) }.getOrElse { JSONObject() }
        val map = LinkedHashMap<String, Int>()
        // optInt falls back to 1 when a value is not a number, so {"r1":"x"} reads as r1 with 1
        // portion.
        o.keys().forEach { map[it] = o.optInt(it, 1) }
        return map
    }

    fun saveBasket(ctx: Context, m: Map<String, Int>) {
        val o = JSONObject(); m.forEach { (id, n) -> o.put(id, n) }
        prefs(ctx).edit().putString("cesto", o.toString()).apply()
    }

    fun inBasket(ctx: Context, id: String) = basket(ctx).containsKey(id)

    /**
     * Adding an id that is already present overwrites its portion count rather than adding to it.
     */
    fun addToBasket(ctx: Context, id: String, portions: Int) {
        val b = basket(ctx); b[id] = portions; saveBasket(ctx, b)
    }

    fun removeFromBasket(ctx: Context, id: String) {
        val b = basket(ctx); b.remove(id); saveBasket(ctx, b)
    }

    // ---------- perfil e opiniões ----------

    fun profileName(ctx: Context) = prefs(ctx).getString("nome", "")!!
    fun profileEmail(ctx: Context) = prefs(ctx).getString("email", "")!!
    fun registered(ctx: Context) = prefs(ctx).getBoolean("registado", false)

    /** Género de quem experimenta (m = masculino, f = feminino, x = prefiro não dizer). */
    fun gender(ctx: Context) = prefs(ctx).getString("genero", "")!!
    /**
     * Changing gender re-sends the registration only for registered users, so the server record is
     * updated with the new value.
     */
    fun setGender(ctx: Context, g: String) {
        prefs(ctx).edit().putString("genero", g).apply()
        // regista outra vez (com o género novo) para bater o genero no servidor
        if (registered(ctx)) queue(ctx, "registo", JSONObject()
            .put("nome", profileName(ctx)).put("email", profileEmail(ctx))
            .put("cozinha", prefs(ctx).getString("cozinha", "")).put("genero", g))
    }

    /** Registo do utilizador: o servidor fica com o nome/email. */
    fun register(ctx: Context, name: String, email: String, cooks: String) {
        prefs(ctx).edit()
            .putString("nome", name).putString("email", email).putBoolean("registado", true).apply()
        // The registration goes into the outgoing queue, so it survives having no connection and
        // is retried by flush.
        queue(ctx, "registo", JSONObject().put("nome", name).put("email", email)
            .put("cozinha", cooks).put("genero", gender(ctx)))
    }

    /**
     * put modifies the caller's JSONObject, adding genero before it is queued.
     */
    fun sendStars(ctx: Context, data: JSONObject) =
        queue(ctx, "estrelas", data.put("genero", gender(ctx)))

    fun sendFeedback(ctx: Context, text: String, rating: Int, screen: String) =
        queue(ctx, "opiniao", JSONObject().put("texto", text).put("nota", rating).put("ecra", screen))

    /** Fila de saída: as opiniões são guardadas no aparelho e empurradas para o servidor assim que há internet. */
    private fun queue(ctx: Context, kind: String, data: JSONObject) {
        // If the stored queue cannot be parsed, it restarts as an empty array and the unreadable
        // entries are lost.
        val out = runCatching { JSONArray(prefs(ctx).getString("saida", "[]")) }.getOrDefault(JSONArray())
        // optString keeps a nome or email already in the item, as registration sets them, and
        // otherwise takes the stored profile values.
        data.put("tipo", kind).put("quando", System.currentTimeMillis())
            .put("nome", data.optString("nome", profileName(ctx)))
            .put("email", data.optString("email", profileEmail(ctx)))
            .put("versao", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
            .put("aparelho", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
        out.put(data)
        prefs(ctx).edit().putString("saida", out.toString()).apply()
        // Sends right away when possible. Items stay in "saida" until a send succeeds or is
        // refused for good.
        flush(ctx)
    }

    /** Quantas opiniões ainda não chegaram ao servidor. */
    fun pending(ctx: Context) = runCatching {
        JSONArray(prefs(ctx).getString("saida", "[]")).length()
    }.getOrDefault(0)

    /**
     * Volatile so the background thread's reset in finally is seen by later callers on other
     * threads.
     */
    @Volatile private var flushing = false

    fun flush(ctx: Context) {
        val app = ctx.applicationContext
        // serverUrl falls back to a default when no server is set, so url is never blank here.
        val url = serverUrl(app).ifBlank { return }
        if (flushing) return; flushing = true
        thread {
            try {
                // Works on a snapshot of the queue taken when the thread starts. Items queued
                // during sending are merged back below.
                val out = JSONArray(prefs(app).getString("saida", "[]"))
                val left = JSONArray()
                for (i in 0 until out.length()) {
                    val item = out.getJSONObject(i)
                    // 4xx (menos o 429) = o servidor recusou de vez: larga o item.
                    // Os outros erros ficam para a próxima.
                    val ok = runCatching {
                        val c = (URL("$url/testers.php").openConnection() as HttpURLConnection).apply {
                            requestMethod = "POST"; doOutput = true
                            connectTimeout = 10_000; readTimeout = 15_000
                            setRequestProperty("Content-Type", "application/json; charset=utf-8")
                            setRequestProperty("X-App", "panyolk")
                            setRequestProperty("X-Lingua", if (Lang.en) "en" else "pt")
                            outputStream.use { it.write(item.toString().toByteArray(Charsets.UTF_8)) }
                        }
                        val responseCode = c.responseCode
                        c.disconnect()
                        // A 200 and any 4xx except 429 count as done, and the item is dropped. A
                        // 429, a 5xx, a timeout or an exception keeps the item for the next flush.
                        responseCode == 200 || (responseCode in 400..499 && responseCode != 429)
                    }.getOrDefault(false)
                    if (!ok) left.put(item)
                }
                // Junta os que chegaram entretanto à fila (não os apagar por engano).
                val novos = JSONArray(prefs(app).getString("saida", "[]"))
                // queue only appends, so anything past the snapshot's length was added while
                // sending. With 3 items sent and 5 now stored, indices 3 and 4 are kept.
                for (i in out.length() until novos.length()) left.put(novos.get(i))
                prefs(app).edit().putString("saida", left.toString()).apply()
            } catch (e: Exception) {
                // a fila fica como estava, para a próxima
            } finally {
                // Always cleared, even after an exception, so a failed run does not block later
                // flushes.
                flushing = false
            }
        }
    }

    // ---------- quem fez o quê ----------

    /** Quem publicou receitas, com as dessa pessoa. Agrupado por apelido. */
    fun contributors(ctx: Context): List<Contributor> =
        all(ctx).filter { !it.pending }.groupBy { it.authorKey }.map { (key, recipes) ->
            Contributor(
                key = key,
                name = if (key == "eu") tr("Eu", "Me") else recipes.first().author,  // nome que VÊ: o do autor, não a chave interna
                recipes = recipes,
            )
        }.sortedWith(compareByDescending<Contributor> { isFollowing(ctx, it.key) }
            .thenByDescending { it.recipes.size })

    fun contributor(ctx: Context, key: String): Contributor? = contributors(ctx).find { it.key == key }

    /**
     * The recipes come from the groupBy in contributors, so the list is never empty there. The
     * firstOrNull fallback still returns "" for an empty list.
     */
    class Contributor(val key: String, val name: String, val recipes: List<Recipe>) {
        /** De onde vêm as receitas desta pessoa. */
        val platform: String get() = recipes.firstOrNull()?.let {
            // The label comes from the first recipe only. The own check runs before imported, so a
            // recipe that is both shows "Your recipes".
            when {
                it.own -> tr("Receitas tuas", "Your recipes")
                it.imported -> it.sourceLabel
                else -> it.guest?.second ?: tr("Equipa PanYolk", "PanYolk team")
            }
        } ?: ""
    }

    // ---------- seguir cozinheiros ----------

    fun following(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("seguidos", emptySet())!!

    fun isFollowing(ctx: Context, key: String) = key in following(ctx)

    /**
     * Same toggle pattern as toggleFav: it returns true when the key is now followed and false
     * when it was removed.
     */
    fun toggleFollow(ctx: Context, key: String): Boolean {
        val s = following(ctx).toMutableSet()
        val now = if (s.remove(key)) false else { s.add(key); true }
        prefs(ctx).edit().putStringSet("seguidos", s).apply()
        return now
    }

    /** O tal feed: as receitas das pessoas que segues. */
    fun followedRecipes(ctx: Context): List<Recipe> {
        // Pending recipes are left out, as in contributors, and the feed is ordered newest first
        // by importedAt.
        val set = following(ctx)
        return all(ctx).filter { !it.pending && it.authorKey in set }
            .sortedByDescending { it.importedAt }
    }

    /** As tuas receitas, entre as importadas. */
    fun ownRecipes(ctx: Context): List<Recipe> = imported(ctx).filter { it.own }

}
