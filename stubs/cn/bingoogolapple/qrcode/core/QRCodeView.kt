// Stands for BGAQRCode's QRCodeView: the camera is a device, so frames are handed in through decodeFrame.
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class QRCodeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)
        fun onCameraAmbientBrightnessChanged(isDark: Boolean)
        fun onScanQRCodeOpenCameraError()
    }

    private var delegate: Delegate? = null
    private var cameraOn = false
    private var spotting = false
    private var showRect = false
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.GREEN
        strokeWidth = 2 * resources.displayMetrics.density
    }

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.BLACK)
    }

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    fun startCamera() {
        cameraOn = true
    }

    fun stopCamera() {
        cameraOn = false
    }

    fun startSpot() {
        spotting = true
    }

    fun showScanRect() {
        showRect = true
        invalidate()
    }

    // The flashlight belongs to the camera device.
    fun openFlashlight() {}
    fun closeFlashlight() {}

    fun onDestroy() {
        stopCamera()
        delegate = null
    }

    /** A camera frame: while spotting, reports the code found in it. */
    fun decodeFrame(bitmap: Bitmap) {
        if (!cameraOn || !spotting) return
        val text = processBitmap(bitmap) ?: return
        spotting = false
        delegate?.onScanQRCodeSuccess(text)
    }

    /** The text coded in the frame, or null when there is none. */
    protected abstract fun processBitmap(bitmap: Bitmap): String?

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showRect) return
        val side = minOf(width, height) * 0.6f
        val l = (width - side) / 2
        val t = (height - side) / 2
        canvas.drawRect(l, t, l + side, t + side, paint)
    }
}
