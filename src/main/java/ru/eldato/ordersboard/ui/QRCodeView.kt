/*
 * Renders a string as a QR code in this image view: ZXing encodes it into a 256 by 256 bit matrix,
 * which is turned into black and white ARGB pixels.
 */
package ru.eldato.ordersboard.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Shows its contents as a QR code.
 */
class QRCodeView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    fun setQRCodeContents(contents: String) {
        val matrix = QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, 256, 256)
        // Pixels run row by row: index 300 in a 256-wide matrix maps to x = 44, y = 1.
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE
        }
        setImageBitmap(Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888))
    }
}
