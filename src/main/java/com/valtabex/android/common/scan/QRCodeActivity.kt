/*
 * Scans a QR code through the camera view and returns its text to the caller under the "code"
 * extra, then closes. Detection starts in onCreate, the camera runs from onStart to onStop, and a
 * checkbox toggles the flashlight.
 */
package com.valtabex.android.common.scan

import android.app.Activity
import android.os.Bundle
import cn.bingoogolapple.qrcode.core.QRCodeView
import com.valtabex.android.common.R
import com.valtabex.android.common.base.BaseActionBarActivity
import kotlinx.android.synthetic.main.activity_qrcode.*
import org.jetbrains.anko.toast

class QRCodeActivity : BaseActionBarActivity(), QRCodeView.Delegate {
	companion object {
		val QRCODE_REQUEST = 3
		val QRCODE_CODE = "code"
	}

	private var isOpenFlash: Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_qrcode)
		setActionBarTitle("二维码扫描")
		qr_code_view.setDelegate(this)
		qr_code_view.startSpot()
		flashlight.setOnCheckedChangeListener { compoundButton, isChecked ->
			if (isChecked) {
				qr_code_view.openFlashlight()
			} else {
				qr_code_view.closeFlashlight()
			}
		}
	}

	override fun onStart() {
		super.onStart()
		qr_code_view.startCamera()
		qr_code_view.showScanRect()
	}



	override fun onStop() {
		qr_code_view.stopCamera()
		super.onStop()
	}

	override fun onDestroy() {
		qr_code_view.onDestroy()
		super.onDestroy()
	}

	override fun onScanQRCodeSuccess(result: String?) {
		qr_code_view.startSpot()
		// The launching intent itself carries the result back with RESULT_OK, so a null scan
		// result still finishes as OK.
		setResult(Activity.RESULT_OK, intent.putExtra(QRCODE_CODE, result))
		finish()
	}

	override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
	}

	/**
	 * Finishing here sets no result, so the caller gets the default canceled result.
	 */
	override fun onScanQRCodeOpenCameraError() {
		toast("打开相机出错")
		finish()
	}
}
