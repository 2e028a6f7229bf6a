/*
 * Pages through views vertically, one page per screen, with the host supplying count and bind and
 * the pager building a neighbour view only when a drag or goTo needs one. Touch goes from
 * onInterceptTouchEvent, which claims mostly vertical moves past the touch slop, to onTouchEvent,
 * which shifts both views with the finger and calls settle on release. settle animates
 * translationY to rest or a full height away, and on a move it promotes the neighbour to current
 * and reports the new index through onPage. No page exists until reload is called.
 */
package pt.allelio.receitas

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

// Vertical scroll-snap pager. Only two pages live in the view tree at a time:
// the current one and, mid-swipe, the neighbour.
class ReelPager(ctx: Context) : FrameLayout(ctx) {

    /**
     * Read on every move and release, so it should be cheap. reload calls bind(0) even when this
     * returns 0.
     */
    var count: () -> Int = { 0 }
    var bind: (Int) -> View = { View(context) }
    var onPage: (Int) -> Unit = {}

    /**
     * Changes only in reload and at the end of a settle that moves on.
     */
    var index = 0; private set
    private var current: View? = null
    private var neighbour: View? = null
    /**
     * -1 means no neighbour. place and settle compare it with index to put the neighbour below or
     * above.
     */
    private var neighbourIdx = -1
    private var dragging = false
    private var downY = 0f; private var downX = 0f
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Velocity is computed in pixels per second, so a flick must beat four times the system
     * minimum.
     */
    private val minFling = ViewConfiguration.get(ctx).scaledMinimumFlingVelocity * 4
    private var vt: VelocityTracker? = null
    private var anim: ValueAnimator? = null

    fun reload(start: Int = 0) {
        anim?.cancel()
        removeAllViews(); neighbour = null; neighbourIdx = -1
        val n = count()
        // For example, start 12 with 5 pages gives index 4.
        index = if (n == 0) 0 else start.coerceIn(0, n - 1)
        current = bind(index).also { addView(it, LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        onPage(index)
    }

    /**
     * The neighbour is added under current, and the first animation frame puts it a full height
     * away. Any valid index is reached in one slide. A settle still running is finished first.
     */
    fun goTo(i: Int) { anim?.cancel(); if (i != index && i in 0 until count()) { prepare(i); settle(0f, true) } }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = when (e.actionMasked) {
        // ValueAnimator.cancel also fires onAnimationEnd, so a settle in flight finishes its swap
        // or reset before the new gesture starts.
        MotionEvent.ACTION_DOWN -> { downY = e.y; downX = e.x; dragging = false; anim?.cancel(); false }
        MotionEvent.ACTION_MOVE -> {
            val dy = e.y - downY
            if (abs(dy) > slop && abs(dy) > abs(e.x - downX)) {
                // Moving downY to the point of the claim keeps the page from jumping by the slop
                // distance.
                dragging = true; downY = e.y; vt = VelocityTracker.obtain(); true
            } else false
        }
        else -> false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        vt?.addMovement(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = e.y }
            MotionEvent.ACTION_MOVE -> {
                // This covers gestures that reach here without an intercept, such as when no child
                // took the down event.
                if (!dragging) { dragging = true; vt = VelocityTracker.obtain() }
                val dy = e.y - downY
                // A negative dy (finger moving up) targets the next page. Reversing direction
                // mid-drag makes prepare replace the neighbour.
                val target = if (dy < 0) index + 1 else index - 1
                val has = target in 0 until count()
                if (has) prepare(target) else { /* rubber band past the ends */ }
                // Past either end the page follows at a third of the finger, so a 90px drag moves
                // it 30px.
                place(if (has) dy else dy / 3f)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val dy = e.y - downY
                vt?.computeCurrentVelocity(1000)
                val vy = vt?.yVelocity ?: 0f
                vt?.recycle(); vt = null; dragging = false
                val dir = if (dy < 0) index + 1 else index - 1
                val flick = abs(vy) > minFling && (vy < 0) == (dy < 0)
                // The page moves on only if the bound neighbour matches the direction and the drag
                // passes a fifth of the height or is a same-direction flick. At height 1000, that
                // means more than 200px.
                val go = dir in 0 until count() && neighbourIdx == dir && (abs(dy) > height / 5f || flick)
                settle(dy, go)
            }
        }
        return true
    }

    private fun prepare(i: Int) {
        // This reuses the bound view instead of calling bind on every move event.
        if (neighbourIdx == i && neighbour != null) return
        neighbour?.let { removeView(it) }
        val v = bind(i)
        addView(v, 0, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        neighbour = v; neighbourIdx = i
    }

    private fun place(dy: Float) {
        current?.translationY = dy
        // The neighbour sits one height below for a later page and one height above for an earlier
        // one.
        neighbour?.translationY = if (neighbourIdx > index) dy + height else dy - height
    }

    private fun settle(from: Float, go: Boolean) {
        val to = when {
            !go -> 0f
            neighbourIdx > index -> -height.toFloat()
            else -> height.toFloat()
        }
        anim = ValueAnimator.ofFloat(from, to).apply {
            duration = 260
            interpolator = DecelerateInterpolator()
            addUpdateListener { place(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    if (go) {
                        current?.let { removeView(it) }
                        current = neighbour; current?.translationY = 0f
                        // onPage fires only after a completed move, never on a snap-back.
                        index = neighbourIdx; neighbour = null; neighbourIdx = -1
                        onPage(index)
                    } else {
                        current?.translationY = 0f
                        neighbour?.let { removeView(it) }; neighbour = null; neighbourIdx = -1
                    }
                }
            })
            start()
        }
    }
}
