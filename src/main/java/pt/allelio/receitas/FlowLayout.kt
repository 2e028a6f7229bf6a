/*
 * Wraps children into rows like flex-wrap. onMeasure and onLayout apply the same wrapping rule, so
 * the measured height matches the placement.
 */
package pt.allelio.receitas

import android.content.Context
import android.view.ViewGroup

/**
 * Disposição em quebra de linha (como flex-wrap).
 */
class FlowLayout(ctx: Context, private val gap: Int) : ViewGroup(ctx) {
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val maxW = MeasureSpec.getSize(wSpec)
        var rowW = 0; var rowH = 0; var totalH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            // A height spec of 0 is UNSPECIFIED, so each child takes its natural height. Width is
            // capped at the parent's.
            c.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), 0)
            // rowW includes a trailing gap. For example, with maxW 100, gap 8 and widths of 40:
            // 48, then 96, then 136 > 100, so the third child wraps. Checking rowW > 0 keeps an
            // overwide first child on its row.
            if (rowW > 0 && rowW + c.measuredWidth > maxW) { totalH += rowH + gap; rowW = 0; rowH = 0 }
            rowW += c.measuredWidth + gap
            rowH = maxOf(rowH, c.measuredHeight)
        }
        totalH += rowH
        setMeasuredDimension(maxW, totalH)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxW = r - l
        var x = 0; var y = 0; var rowH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (x > 0 && x + c.measuredWidth > maxW) { x = 0; y += rowH + gap; rowH = 0 }
            c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
            x += c.measuredWidth + gap
            rowH = maxOf(rowH, c.measuredHeight)
        }
    }
}
