/*
 * Encodes a bitmap as lossless PNG bytes, where the quality argument has no effect, and recycles
 * the bitmap only after it is encoded, so the caller must not use a recycled bitmap again.
 */
package com.valtabex.android.common.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object WxUtil {
    /**
     * 微信分享缩略图转字节数组
     */
    @JvmStatic
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) bmp.recycle()
        return output.toByteArray()
    }
}
