/*
 * Converts a photo into a black-and-white bitmap for print preview, and encodes the same result as
 * JPEG bytes under a size target for upload. The preview path scales the image down, binarizes it
 * with Bradley adaptive thresholding over an integral image, and, if the share of black pixels
 * falls outside 6–70%, reruns the threshold up to two more times with an adjusted t. The upload
 * path reuses that preview, tries quality 85 first, then binary-searches JPEG quality, and finally
 * shrinks the image at minimum quality. Config carries every tuning value through these steps.
 */
package com.teldabex.teacher.utils

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * 打印图片处理工具
 *
 * 目标：
 * - 打印预览：downscaleToMaxDim + Bradley 自适应阈值 + 黑像素占比自调参
 * - 上传阶段复用预览算法，并在目标大小约束下选择质量与缩放
 */
object PrintImageUtils {

    /**
     * maxDim bounds the longer side in pixels, windowSize is the full neighbourhood width, t is
     * how far below the local mean a pixel must fall to turn black, and targetBytes caps the
     * upload size.
     */
    data class Config(
        val maxDim: Int,
        val windowSize: Int,
        val t: Float,
        val targetBytes: Int,
        val minJpegQuality: Int = 55,
        val maxJpegQuality: Int = 90
    )

    fun defaultPreviewConfig(): Config = Config(
        maxDim = 1400,
        windowSize = 61,
        t = 0.15f,
        targetBytes = 520 * 1024 // 预览不强制体积，这里给一个宽松参考值
    )

    fun defaultUploadConfig(): Config = Config(
        maxDim = 2000,
        windowSize = 81,
        t = 0.15f,
        targetBytes = 520 * 1024
    )

    fun toPrintPreviewBitmap(source: Bitmap, config: Config = defaultPreviewConfig()): Bitmap {
        val scaledSource = downscaleToMaxDim(source, config.maxDim)
        val bw = adaptiveThresholdBradley(scaledSource, config.windowSize, config.t)
        return autoTuneByBlackRatio(bw, scaledSource, config)
    }

    fun toPrintUploadJpegBytes(source: Bitmap, config: Config = defaultUploadConfig()): ByteArray {
        // 上传：尽量保持预览效果，仅为满足目标体积做约束。
        // 策略：优先提高质量，其次适度降低分辨率。

        var maxDim = config.maxDim
        var preview = toPrintPreviewBitmap(source, config.copy(maxDim = maxDim))

        fun encode(quality: Int): ByteArray = bitmapToJpeg(preview, quality)

        // 先以较高质量尝试
        var lo = config.minJpegQuality
        var hi = config.maxJpegQuality
        // Quality 85, or the configured maximum if lower, is returned at once when it already
        // fits.
        var best = encode(min(85, hi))
        if (best.size <= config.targetBytes) return best

        // 二分找到不超过目标大小的最高质量
        repeat(7) {
            val q = (lo + hi) / 2
            val out = encode(q)
            if (out.size <= config.targetBytes) {
                lo = q + 1
                best = out
            } else {
                hi = q - 1
            }
        }
        if (best.size <= config.targetBytes) return best

        // 质量不够再缩小尺寸（每次缩小 ~15%），以最低质量编码
        repeat(3) {
            // Each step cuts maxDim by 15% with a floor of 900, e.g. 2000 → 1700 → 1445 → 1228.
            maxDim = (maxDim * 0.85f).toInt().coerceAtLeast(900)
            preview = toPrintPreviewBitmap(source, config.copy(maxDim = maxDim))
            best = encode(config.minJpegQuality)
            if (best.size <= config.targetBytes) return best
        }

        // If nothing fits, the last minimum-quality encode is returned even though it exceeds
        // targetBytes.
        return best
    }

    private fun downscaleToMaxDim(bitmap: Bitmap, maxDim: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val maxOriginal = max(w, h)
        // Images already within maxDim come back as the same Bitmap.
        if (maxOriginal <= maxDim) return bitmap

        // E.g. 2800×2100 with maxDim 1400 gives scale 0.5 and 1400×1050; the floor of 1 keeps very
        // thin images at least one pixel wide.
        val scale = maxDim.toFloat() / maxOriginal.toFloat()
        val newW = (w * scale).toInt().coerceAtLeast(1)
        val newH = (h * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }

    private fun adaptiveThresholdBradley(src: Bitmap, windowSize: Int, t: Float): Bitmap {
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        val gray = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val c = pixels[row + x]
                val r = Color.red(c)
                val g = Color.green(c)
                val b = Color.blue(c)
                // Integer luma with weights out of 1000 plus 500 for rounding, giving 0–255; pure
                // red gives (255*299+500)/1000 = 76. Alpha is ignored.
                val lum = (r * 299 + g * 587 + b * 114 + 500) / 1000
                gray[row + x] = lum
            }
        }

        // One extra zero row and column make integral[y*stride+x] the gray sum over rows below y
        // and columns below x, so box sums need no edge checks.
        val stride = w + 1
        val integral = LongArray(stride * (h + 1))
        for (y in 1..h) {
            var rowSum = 0L
            val yy = y - 1
            for (x in 1..w) {
                val xx = x - 1
                rowSum += gray[yy * w + xx]
                // Each cell adds its own row's running sum to the cell above.
                integral[y * stride + x] = integral[(y - 1) * stride + x] + rowSum
            }
        }

        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val outPixels = IntArray(w * h)
        // Half-width: windowSize 61 gives 30, so each box spans up to 61×61 pixels, clipped at the
        // image edges.
        val win = max(1, windowSize / 2)
        // t becomes a multiplier clamped to 0.50–0.98: t 0.15 gives 0.85, any t above 0.5 acts as
        // 0.5 and any t below 0.02 acts as 0.02.
        val tClamped = (1f - t).coerceIn(0.50f, 0.98f)

        for (y in 0 until h) {
            val y1 = max(0, y - win)
            val y2 = min(h - 1, y + win)
            val row = y2 + 1
            for (x in 0 until w) {
                val x1 = max(0, x - win)
                val x2 = min(w - 1, x + win)
                val col = x2 + 1

                // With row = y2+1 and col = x2+1, the four corners give the gray sum of the
                // inclusive box x1..x2, y1..y2.
                val sum = integral[row * stride + col] -
                        integral[row * stride + x1] -
                        integral[y1 * stride + col] +
                        integral[y1 * stride + x1]
                // The clipped box makes edge pixels compare against fewer neighbours.
                val area = (x2 - x1 + 1) * (y2 - y1 + 1)
                val avg = sum.toFloat() / area.toFloat()

                val idx = y * w + x
                // E.g. a local mean of 200 with t 0.15 gives a cutoff of 170; only darker pixels
                // turn black.
                val isBlack = gray[idx] < avg * tClamped
                outPixels[idx] = if (isBlack) Color.BLACK else Color.WHITE
            }
        }

        out.setPixels(outPixels, 0, w, 0, 0, w, h)
        return out
    }

    private fun blackRatio(bw: Bitmap): Float {
        val w = bw.width
        val h = bw.height
        val pixels = IntArray(w * h)
        bw.getPixels(pixels, 0, w, 0, 0, w, h)
        var black = 0
        for (p in pixels) {
            // Only the RGB bits are compared, so alpha does not matter; the thresholded output
            // holds only Color.BLACK and Color.WHITE.
            if ((p and 0x00FFFFFF) == 0x00000000) black++
        }
        return black.toFloat() / (w * h).toFloat().coerceAtLeast(1f)
    }

    private fun autoTuneByBlackRatio(bw: Bitmap, scaledSource: Bitmap, config: Config): Bitmap {
        val ratio = blackRatio(bw)
        val keptRatioRange = 0.06f..0.70f
        // A ratio within 6–70% keeps the first result with no extra passes.
        if (ratio in keptRatioRange) return bw

        // 太黑：提高 t 变亮；太白：降低 t 变暗
        var t = config.t
        // Too much black raises t, lowering the multiplier so fewer pixels turn black; too little
        // lowers t. The default 0.15 becomes 0.23 or 0.09.
        t = when {
            ratio > 0.70f -> (t + 0.08f).coerceAtMost(0.35f)
            ratio < 0.06f -> (t - 0.06f).coerceAtLeast(0.02f)
            else -> t
        }

        val tuned = adaptiveThresholdBradley(scaledSource, config.windowSize, t)
        val ratio2 = blackRatio(tuned)
        if (ratio2 in keptRatioRange) return tuned

        // 再轻调一次
        t = when {
            // Smaller steps with wider caps, e.g. 0.23 → 0.29 or 0.09 → 0.04; this third result is
            // returned without checking its ratio.
            ratio2 > 0.70f -> (t + 0.06f).coerceAtMost(0.40f)
            ratio2 < 0.06f -> (t - 0.05f).coerceAtLeast(0.01f)
            else -> t
        }
        return adaptiveThresholdBradley(scaledSource, config.windowSize, t)
    }

    private fun bitmapToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val baos = ByteArrayOutputStream()
        // Quality is clamped to 40–95 whatever the Config bounds say, so a minJpegQuality below 40
        // encodes at 40.
        val q = quality.coerceIn(40, 95)
        bitmap.compress(Bitmap.CompressFormat.JPEG, q, baos)
        return baos.toByteArray()
    }
}
