// Stand-in for the BadgeView library's QBadgeView (a number drawn over a view): only what this app calls.
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** Drawn over the top-end corner of the bound view: the number (99+ above 99), hidden at 0. */
class QBadgeView(context: Context) : View(context), Badge {
    private val density = resources.displayMetrics.density
    private var number = 0
    private var offsetX = density
    private var offsetY = density
    private val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
    }

    /** Draws over [target]: inside it if it is a FrameLayout, else in a FrameLayout put in its place. */
    fun bindTarget(target: View): Badge {
        (parent as? ViewGroup)?.removeView(this)
        val box = if (target is FrameLayout) target else FrameLayout(context).also { box ->
            val parent = target.parent as ViewGroup
            val index = parent.indexOfChild(target)
            val lp = target.layoutParams
            parent.removeView(target)
            box.addView(target, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            parent.addView(box, index, lp)
        }
        box.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return this
    }

    override fun setBadgeNumber(number: Int): Badge = apply {
        this.number = number
        invalidate()
    }

    override fun setBadgeBackgroundColor(color: Int): Badge = apply {
        background.color = color
        invalidate()
    }

    override fun setBadgeTextColor(color: Int): Badge = apply {
        text.color = color
        invalidate()
    }

    override fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge = apply {
        val unit = if (isDpValue) density else 1f
        this.offsetX = offsetX * unit
        this.offsetY = offsetY * unit
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A negative number also hides the badge here, whereas BadgeView draws a plain dot with no
        // number for a negative value.
        if (number <= 0) return
        val label = if (number > 99) "99+" else number.toString()
        val metrics = text.fontMetrics
        val h = metrics.descent - metrics.ascent + 2 * density
        val w = maxOf(h, text.measureText(label) + 8 * density)
        val right = width - offsetX
        val rect = RectF(right - w, offsetY, right, offsetY + h)
        canvas.drawRoundRect(rect, h / 2, h / 2, background)
        canvas.drawText(label, rect.centerX(), rect.centerY() - (metrics.ascent + metrics.descent) / 2, text)
    }
}
