/*
 * Builds Android views in code from a shared palette, so screens need no XML layouts. Context
 * extensions turn dp into pixels using display density and create text views, vertical and
 * horizontal boxes, icons, round buttons and pills. Their backgrounds come from rounded
 * GradientDrawables, optionally wrapped in a ripple. Layout-param helpers add dp margins.
 * edgeToEdge reports system-bar insets to a callback, and recipeRow combines the builders into one
 * list row for a Recipe.
 */
package pt.allelio.receitas

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * The hex literals are Long values, and toInt wraps them into the signed ARGB Int that Android
 * color APIs expect. All six colors have full alpha 0xFF.
 */
const val BG_DARK = 0xFF0E0C0B.toInt()
const val INK = 0xFF1C1B18.toInt()
const val LINE = 0xFFEFECE7.toInt()
const val MUTED = 0xFF5F5A55.toInt()
const val SOFT = 0xFFF2EFEA.toInt()
const val WHITE = 0xFFFFFFFF.toInt()

/**
 * The result is truncated toward zero, so 3 at density 2.625 gives 7.875 and then 7.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
@JvmName("dpOf") fun dp(ctx: Context, v: Int) = ctx.dp(v)

fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density
@JvmName("dpfOf") fun dpf(ctx: Context, v: Float) = ctx.dpf(v)

@Suppress("DEPRECATION")
fun font(weight: Int): Typeface =
    Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), weight, false)

fun Context.text(
    t: CharSequence,
    size: Float = 15f,
    color: Int = INK,
    weight: Int = 400,
    maxLines: Int = 0,
): TextView = TextView(this).apply {
    text = t; textSize = size; setTextColor(color); typeface = font(weight)
    // Without font padding, the view's height follows the font metrics, which keeps rows and pills
    // compact.
    includeFontPadding = false
    // A value of 0 leaves the line count unlimited. A positive value caps the lines and ends the
    // cut text with an ellipsis.
    if (maxLines > 0) { this.maxLines = maxLines; ellipsize = TextUtils.TruncateAt.END }
}
@JvmName("textOf") fun text(ctx: Context, t: CharSequence, size: Float = 15f, color: Int = INK, weight: Int = 400, maxLines: Int = 0) =
    ctx.text(t, size, color, weight, maxLines)

fun Context.vbox(gap: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // Middle dividers add the gap only between children, so there is no extra space before the
    // first child or after the last.
    if (gap > 0) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE; dividerDrawable = spacer(gap) }
}
@JvmName("vboxOf") fun vbox(ctx: Context, gap: Int = 0) = ctx.vbox(gap)

fun Context.hbox(gap: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    if (gap > 0) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE; dividerDrawable = spacer(gap) }
}
@JvmName("hboxOf") fun hbox(ctx: Context, gap: Int = 0) = ctx.hbox(gap)

fun Context.spacer(sizeDp: Int): Drawable = GradientDrawable().apply {
    setSize(dp(sizeDp), dp(sizeDp)); setColor(Color.TRANSPARENT)
}

/**
 * Radius and stroke are in raw pixels here. strokeColor is ignored when stroke is 0.
 */
fun round(color: Int, radius: Float, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        setColor(color); cornerRadius = radius
        if (stroke > 0) setStroke(stroke, strokeColor)
    }

fun View.bg(color: Int, corners: Int = 0, strokeWidth: Int = 0, strokeColor: Int = 0, ripple: Boolean = false) {
    val r = context.dpf(corners.toFloat())
    val s = if (strokeWidth > 0) context.dp(strokeWidth) else 0
    val d = round(color, r, s, strokeColor)
    // The shape serves as both content and mask, so the 0x33-alpha white ripple stays inside the
    // rounded corners.
    background = if (ripple) RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), d, d) else d
}
fun bg(v: View, color: Int, corners: Int) = v.bg(color, corners)

fun Context.icon(res: Int, sizeDp: Int = 24, tint: Int = WHITE): ImageView = ImageView(this).apply {
    setImageResource(res)
    imageTintList = ColorStateList.valueOf(tint)
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
}

fun Context.roundButton(
    res: Int,
    desc: String,
    bgColor: Int,
    tint: Int = WHITE,
    size: Int = 44,
    onClick: () -> Unit,
): FrameLayout = FrameLayout(this).apply {
    contentDescription = desc
    // A radius of half the size makes the background a circle.
    bg(bgColor, size / 2, ripple = true)
    // Buttons of 48dp or more get a 26dp icon and smaller ones get 22dp. These FrameLayout params
    // replace the LinearLayout params that icon() set and center the icon.
    addView(icon(res, if (size >= 48) 26 else 22, tint),
        FrameLayout.LayoutParams(dp(if (size >= 48) 26 else 22), dp(if (size >= 48) 26 else 22), Gravity.CENTER))
    setOnClickListener { onClick() }
    layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
}

fun Context.pill(t: String, fg: Int, bgColor: Int, strokeColor: Int = 0, size: Float = 13f, onClick: (() -> Unit)? = null): TextView =
    text(t, size, fg, 700).apply {
        setPadding(dp(12), dp(8), dp(12), dp(8))
        // Any nonzero stroke color draws a 1dp border. The ripple is used only when a click handler
        // exists.
        bg(bgColor, 18, if (strokeColor != 0) 1 else 0, strokeColor, onClick != null)
        if (onClick != null) setOnClickListener { onClick() }
    }

fun Context.hscroll(child: View): HorizontalScrollView =
    HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        // With clipToPadding off, children stay visible while they scroll through the padding
        // area.
        clipToPadding = false
        addView(child)
    }
@JvmName("hscrollOf") fun hscroll(ctx: Context, child: View) = ctx.hscroll(child)

fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, weight: Float = 0f) =
    LinearLayout.LayoutParams(w, h, weight)

fun LinearLayout.LayoutParams.margins(ctx: Context, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) =
    apply { setMargins(ctx.dp(left), ctx.dp(top), ctx.dp(right), ctx.dp(bottom)) }

/** Edge-to-edge transparente: o conteúdo preenche o ecrã todo e respeita os safe areas
 *  por padding. `lightBars`=true para barras de ícones escuros (sem fundo). Devolve os insets. */
@Suppress("DEPRECATION")
fun Activity.edgeToEdge(lightBars: Boolean = false, onInsets: (topPx: Int, bottomPx: Int) -> Unit) {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    window.isNavigationBarContrastEnforced = false
    // Ícones escuros nas barras quando o fundo é claro
    window.insetsController?.setSystemBarsAppearance(
        if (lightBars) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
    window.decorView.setOnApplyWindowInsetsListener { v, ins ->
        val bars = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
        val status = ins.getInsets(WindowInsets.Type.systemBars()).top
        onInsets(status, bars.bottom)
        // Passing the insets on to the decor view's default handling keeps the rest of the insets
        // dispatch working.
        v.onApplyWindowInsets(ins)
    }
}
@JvmName("edgeToEdgeOf") fun edgeToEdge(a: Activity, lightBars: Boolean = false, onInsets: (topPx: Int, bottomPx: Int) -> Unit) = a.edgeToEdge(lightBars, onInsets)

fun Context.toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
@JvmName("toastOf") fun toast(ctx: Context, t: String) = ctx.toast(t)

/** Linha de receita — miniatura com a foto ou a inicial do título. */
fun Context.recipeRow(r: Recipe, dark: Boolean, onClick: () -> Unit): View = hbox(14).apply {
    setPadding(0, dp(10), 0, dp(10)); isClickable = true; setOnClickListener { onClick() }

    val thumb = FrameLayout(this@recipeRow).apply {
        // Imported recipes always get the empty section key, whatever their stored section.
        // clipToOutline then cuts the photo to the rounded background.
        bg(Store.sectionColor(if (r.imported) "" else r.section), 12)
        clipToOutline = true
        val photo = ImageView(this@recipeRow).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        addView(photo, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // With no photo, the title's uppercased first letter is drawn over the color. An empty
        // title gives an empty label. Otherwise the image is loaded at 64dp.
        if (!Images.hasPhoto(this@recipeRow, r))
            addView(text(r.title.take(1).uppercase(), 22f, WHITE, 800).apply {
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        else
            Images.into(photo, r, dp(64))
    }
    addView(thumb, LinearLayout.LayoutParams(dp(64), dp(64)))

    val info = vbox(4)
    info.addView(text(r.title, 16f, if (dark) WHITE else INK, 700, 2))
    // Zero time, kcal, protein and cost are left out. Only one diet tag is shown, checked in the
    // order Low carb, Vegano, Vegetariano.
    val meta = buildList {
        if (r.skillet) add("Skillet")
        add(when { r.own -> "${tr("Receita tua", "Your recipe")} · ${sectionName(r.section)}"; r.imported -> tr("Importada", "Imported"); else -> sectionName(r.section) })
        if (r.totalMin > 0) add(minutes(r.totalMin))
        if (r.kcal > 0) add("${r.kcal} kcal"); if (r.protein > 0) add("${r.protein} g ${tr("prot.", "protein")}")
        if (r.costServing > 0) add(eur(r.costServing))
        if ("Low carb" in r.diets) add("Low carb") else if ("Vegano" in r.diets) add(dietName("Vegano")) else if ("Vegetariano" in r.diets) add(dietName("Vegetariano"))
    }
    // A pending recipe shows a waiting label with its source instead of the metadata line.
    info.addView(text(
        if (r.pending) "${tr("A aguardar importação", "Waiting to import")} · ${r.sourceLabel}" else meta.joinToString(" · "),
        13f, if (dark) 0xFFB9B2AD.toInt() else MUTED, maxLines = 2))
    // Zero width with weight 1 lets the text column take whatever width the 64dp thumbnail leaves.
    addView(info, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
}
@JvmName("recipeRowOf") fun recipeRow(ctx: Context, r: Recipe, dark: Boolean, onClick: () -> Unit) = ctx.recipeRow(r, dark, onClick)
