/*
 * Picks a mascot picture from the "mascotes" assets folder and shows it in an ImageView. The
 * public entries pair, home and section each build an ordered list of candidate file names, using
 * who() for the figure and slug() for the section, and pass it to into(). into() takes the first
 * name that exists, decodes it and loops it forever if it is animated. The folder listing is read
 * once and cached for the object's lifetime. Each entry returns false, leaving the view untouched,
 * when no candidate exists or decoding fails.
 */
package pt.allelio.receitas

import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import java.text.Normalizer

/**
 * Mascotes: um boneco/boneca (WebP, animado quando existe) carregado da pasta de assets "mascotes".
 *   · par-anim.webp        — o par de mascotes, animado
 *   · <quem>-anim.webp     — Ecrã inicial animado
 *   · <quem>.webp          — imagem genérica do mascote (substituto)
 *   · <quem>-<secao>.webp  — imagem por secção de receitas
 * Usa-se o primeiro ficheiro da lista que existir nos assets.
 */
object Mascots {
    /**
     * Stays null until the first has() call fills it, then is reused by every later lookup.
     */
    private var assetList: Set<String>? = null

    private fun has(ctx: Context, name: String): Boolean {
        // A null listing is stored as an empty set, so the folder is listed only once even when it
        // is missing.
        if (assetList == null) assetList = ctx.assets.list("mascotes")?.toSet() ?: emptySet()
        return name in assetList!!
    }

    /** Quem aparece: boneca ou boneco conforme o género guardado; sem género, alterna pela paridade de "saudacao". */
    fun who(ctx: Context): String = when (Store.gender(ctx)) {
        "f" -> "boneca"; "m" -> "boneco"
        else -> if (Store.prefs(ctx).getInt("saudacao", 0) % 2 != 0) "boneca" else "boneco"
    }

    // ── imagens por secção de receitas: <quem>-<secção>.webp ──
    fun slug(s: String): String = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /** Decodifica uma imagem dos assets; null se falhar. */
    private fun load(ctx: Context, name: String): Drawable? = runCatching {
        ImageDecoder.decodeDrawable(ImageDecoder.createSource(ctx.assets, "mascotes/$name"))
    }.getOrNull()

    /** Mostra o primeiro ficheiro existente da lista; se for animado, repete sem fim. */
    private fun into(v: ImageView, names: List<String>): Boolean {
        // Order matters: earlier names win, so a specific or animated file beats the generic
        // fallback.
        val name = names.firstOrNull { has(v.context, it) } ?: return false
        // A file that exists but fails to decode returns false rather than trying the next
        // candidate.
        val d = load(v.context, name) ?: return false
        v.setImageDrawable(d)
        (d as? AnimatedImageDrawable)?.let { it.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE; it.start() }
        return true
    }

    /** O par de mascotes, animado. */
    fun pair(v: ImageView): Boolean = into(v, listOf("par-anim.webp"))

    /** Ecrã inicial: mascote animado; sem animação, a imagem genérica. */
    fun home(v: ImageView): Boolean {
        // who() is read on every call, so a saved gender change shows on the next display.
        val who = who(v.context)
        return into(v, listOf("$who-anim.webp", "$who.webp"))
    }

    /** Mascote por secção: <quem>-<secção>.webp quando existe; senão a imagem genérica. */
    fun section(v: ImageView, section: String): Boolean {
        val who = who(v.context)
        // The section name is slugged first, e.g. "Pão & Bolos" becomes "pao-bolos", giving
        // "boneca-pao-bolos.webp".
        return into(v, listOf("$who-${slug(section)}.webp", "$who.webp"))
    }
}
