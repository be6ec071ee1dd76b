// Stand-in for MNProgressHUD's MProgressDialog (a modal progress spinner): only what this app calls.
package com.maning.mndialoglibrary

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

object MProgressDialog {
    @Volatile
    private var dialog: Dialog? = null

    /** Shows a spinner over [context]'s activity, with [message] under it if not empty; replaces one already shown. */
    fun showProgress(context: Context?, message: String? = "") {
        dismissProgress()
        var c = context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        val activity = c as? Activity ?: return
        if (activity.isFinishing) return
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        box.setPadding(pad, pad, pad, pad)
        box.setBackgroundColor(Color.parseColor("#B0000000"))
        box.addView(ProgressBar(activity))
        if (!message.isNullOrEmpty()) box.addView(TextView(activity).apply {
            text = message
            setTextColor(Color.WHITE)
        })
        dialog = Dialog(activity).apply {
            setContentView(box)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(false)
            show()
        }
    }

    /** Closes the spinner if one is shown (from any thread). */
    fun dismissProgress() {
        val shown = dialog ?: return
        dialog = null
        try {
            shown.dismiss()
        } catch (e: RuntimeException) {
            // its activity's window is already gone (under Robolectric: its test's looper)
        }
    }
}
