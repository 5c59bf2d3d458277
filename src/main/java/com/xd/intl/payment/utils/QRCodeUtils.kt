package com.xd.intl.payment.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.xd.intl.common.utils.XDLogger

object QRCodeUtils {

    /**
     * Black-on-white QR code of the pay string, with a one-module margin. Null when the content
     * cannot be encoded or a size is not positive.
     */
    @JvmStatic
    fun generateQRCode4CNPay(content: String, width: Int, height: Int): Bitmap? {
        if (content.isEmpty() || width <= 0 || height <= 0) {
            return null
        }
        return try {
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            // The matrix is larger than asked for when the code does not fit the size.
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h) { index ->
                if (matrix.get(index % w, index / w)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            XDLogger.e("generateQRCode4CNPay error: ${e.message}")
            null
        }
    }
}
