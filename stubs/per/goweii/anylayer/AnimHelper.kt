// Stand-in for the AnyLayer library's AnimHelper: only the animations this app calls.
package per.goweii.anylayer

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

/**
 * Makes 300 ms ObjectAnimators on alpha or translationY. Each out animation starts from the view's
 * current value. The slide distance is the larger of the parent's height and the view's bottom,
 * minus the view's top.
 */
object AnimHelper {
    private const val DURATION = 300L

    fun createAlphaInAnim(target: View): Animator =
        ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f).setDuration(DURATION).apply { interpolator = DecelerateInterpolator() }

    fun createAlphaOutAnim(target: View): Animator =
        ObjectAnimator.ofFloat(target, View.ALPHA, target.alpha, 0f).setDuration(DURATION).apply { interpolator = AccelerateInterpolator() }

    /** Slides in from below its parent's bottom edge. */
    fun createBottomInAnim(target: View): Animator =
        ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, distanceToBottom(target), 0f).setDuration(DURATION)
            .apply { interpolator = DecelerateInterpolator() }

    fun createBottomOutAnim(target: View): Animator =
        ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, target.translationY, distanceToBottom(target)).setDuration(DURATION)
            .apply { interpolator = AccelerateInterpolator() }

    private fun distanceToBottom(target: View): Float {
        val parentHeight = (target.parent as? View)?.height ?: 0
        return (maxOf(parentHeight, target.bottom) - target.top).toFloat()
    }
}
