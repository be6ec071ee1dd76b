// Stand-in for the AnyLayer library's AnyLayer (a dialog layer over an activity): only what this app calls.
package per.goweii.anylayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

/**
 * The content view, placed by gravity on a full-window background added to the activity's window.
 * A tap on the background or the back key dismisses it.
 */
class AnyLayer private constructor(private val activity: Activity) {
    private val background = FrameLayout(activity)
    private var content: View? = null
    private var gravity = Gravity.CENTER
    private var visibleListener: OnVisibleChangeListener? = null
    private var anim: IAnim? = null
    private val clicks = ArrayList<Pair<Int, OnLayerClickListener>>()
    private var shown = false

    interface OnVisibleChangeListener {
        fun onShow(anyLayer: AnyLayer)
        fun onDismiss(anyLayer: AnyLayer)
    }

    interface IAnim {
        fun inAnim(target: View): Animator
        fun outAnim(target: View): Animator
    }

    fun interface OnLayerClickListener {
        fun onClick(layer: AnyLayer, view: View)
    }

    companion object {
        fun with(context: Context): AnyLayer {
            var c = context
            while (c !is Activity) c = (c as? ContextWrapper)?.baseContext ?: throw IllegalArgumentException("AnyLayer needs an activity")
            return AnyLayer(c)
        }
    }

    fun contentView(layoutId: Int) = apply {
        content = LayoutInflater.from(activity).inflate(layoutId, background, false)
    }

    fun backgroundColorRes(colorRes: Int) = apply { background.setBackgroundColor(ContextCompat.getColor(activity, colorRes)) }

    fun gravity(gravity: Int) = apply { this.gravity = gravity }

    fun onVisibleChangeListener(listener: OnVisibleChangeListener) = apply { visibleListener = listener }

    fun contentAnim(anim: IAnim) = apply { this.anim = anim }

    fun onClick(viewId: Int, listener: OnLayerClickListener) = apply { clicks.add(viewId to listener) }

    fun onClickToDismiss(viewId: Int) = onClick(viewId) { layer, _ -> layer.dismiss() }

    @Suppress("UNCHECKED_CAST")
    fun <V : View> getView(viewId: Int): V = content?.findViewById<View>(viewId) as V

    fun show() {
        val view = content ?: throw IllegalStateException("AnyLayer has no content view")
        if (shown) return
        shown = true
        val lp = view.layoutParams as FrameLayout.LayoutParams
        lp.gravity = gravity
        background.addView(view, lp)
        view.isClickable = true
        for ((id, listener) in clicks) view.findViewById<View>(id)?.setOnClickListener { listener.onClick(this, it) }
        // Here a tap outside the content and the back key always dismiss the layer, while AnyLayer
        // itself has options to turn off each one.
        background.setOnClickListener { dismiss() }
        background.isFocusableInTouchMode = true
        background.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) dismiss()
            keyCode == KeyEvent.KEYCODE_BACK
        }
        (activity.window.decorView as ViewGroup).addView(background,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        background.requestFocus()
        visibleListener?.onShow(this)
        val anim = anim ?: return
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                view.viewTreeObserver.removeOnPreDrawListener(this)
                anim.inAnim(view).start()
                return true
            }
        })
    }

    fun dismiss() {
        val view = content ?: return
        if (!shown) return
        shown = false
        fun remove() {
            (background.parent as? ViewGroup)?.removeView(background)
            background.removeView(view)
            visibleListener?.onDismiss(this)
        }
        val out = anim?.outAnim(view) ?: return remove()
        out.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = remove()
        })
        out.start()
    }
}
