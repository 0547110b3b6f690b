package com.teldabex.teacher.utils

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import kotlin.math.roundToInt

object ImageV2Utils {

    /**
     * Decodes the image and turns it upright by its EXIF orientation; null when it can't be read.
     */
    fun decodeUprightBitmap(resolver: ContentResolver, uri: Uri): Bitmap? = try {
        val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        val exif = resolver.openInputStream(uri)?.use { ExifInterface(it) }
        if (bitmap == null || exif == null || (exif.rotationDegrees == 0 && !exif.isFlipped)) {
            bitmap
        } else {
            // rotationDegrees is meant for after the horizontal flip, so the flip comes first.
            val matrix = Matrix().apply {
                if (exif.isFlipped) postScale(-1f, 1f)
                postRotate(exif.rotationDegrees.toFloat())
            }
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    } catch (e: Exception) {
        null
    }

    /**
     * The largest centred part of the bitmap whose width / height equals aspect.
     */
    fun centerCropToAspect(bitmap: Bitmap, aspect: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val cropW = if (w.toFloat() / h > aspect) (h * aspect).roundToInt().coerceIn(1, w) else w
        val cropH = if (w.toFloat() / h > aspect) h else (w / aspect).roundToInt().coerceIn(1, h)
        if (cropW == w && cropH == h) return bitmap
        return Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH)
    }
}
