/*
 * Shows a captured photo with a draggable crop frame, previews the print-processed crop, and hands
 * the chosen crop back through callbacks. The frame is held in coordinates normalized to the
 * bitmap (0..1), so it does not depend on how large the image is drawn. A drag flows from
 * hitTestHandle to applyDrag and pxToNorm, then up to the screen's state, which redraws the area.
 * When dragging stops, a debounced effect crops the full bitmap and converts it with
 * PrintImageUtils off the main thread, and the crop area fades that preview into the frame. All
 * crop state is keyed on the incoming bitmap, so a new or rotated bitmap starts fresh.
 */
package com.teldabex.teacher.ui.screen

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldabex.teacher.R
import com.teldabex.teacher.ui.compositions.CameraHeader
import com.teldabex.teacher.ui.compositions.PhotoUploadV2ActionCircleButton
import com.teldabex.teacher.ui.compositions.PhotoUploadV2BottomBar
import com.teldabex.teacher.ui.compositions.PhotoUploadV2IconCircleButton
import com.teldabex.teacher.utils.PrintImageUtils
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Owns all crop state and passes it to PhotoUploadV2CropArea as plain values and setters. Confirm
 * and rotate report through the callbacks and do not change this state themselves.
 */
@Composable
fun PhotoUploadV2ResultScreen(
    bitmap: Bitmap,
    onBack: () -> Unit,
    onConfirm: (Bitmap) -> Unit,
    onRotateLeft: (Bitmap) -> Unit
) {
    // 使用归一化坐标存储裁切框；传入的 bitmap 变化时重置裁切框及预览状态。
    var cropRectNorm by remember(bitmap) { mutableStateOf(Rect(0.06f, 0.06f, 0.94f, 0.94f)) }
    // Null means no processed preview is ready for the current frame, and the crop area then draws
    // the raw bitmap region instead.
    var cropPreviewProcessed by remember(bitmap) { mutableStateOf<Bitmap?>(null) }
    // Set by the crop area's callback and true only while a handle is being dragged. It is an
    // effect key, so each start or end of a drag restarts the effect.
    var cropInteracting by remember(bitmap) { mutableStateOf(false) }
    var cropPreviewLoading by remember(bitmap) { mutableStateOf(false) }

    // Each change to the bitmap, the frame or the dragging flag cancels the running block and
    // starts a new one. Only a frame that stays unchanged for the whole delay and processing time
    // produces a preview.
    LaunchedEffect(bitmap, cropRectNorm, cropInteracting) {
        // 交互期间不进行处理
        if (cropInteracting) {
            // Clears the loading flag so the tip is hidden for the whole drag. The old preview was
            // already cleared when the previous non-drag run began.
            cropPreviewLoading = false
            return@LaunchedEffect
        }

        try {
            cropPreviewLoading = true
            // Drops the previous result first, so a preview made for an older frame is never drawn
            // stretched into the new one.
            cropPreviewProcessed = null
            // 简单防抖
            delay(200)

            // The crop itself runs on the effect's own dispatcher. Only the preview conversion is
            // moved to Dispatchers.Default.
            val cropped = cropBitmapByNorm(bitmap, cropRectNorm)
            val config = PrintImageUtils.defaultPreviewConfig()
            // If a key changes during the conversion, the cancellation lands in the catch below
            // and this assignment is skipped.
            cropPreviewProcessed = withContext(Dispatchers.Default) {
                PrintImageUtils.toPrintPreviewBitmap(cropped, config)
            }
        } catch (e: CancellationException) {
            // 被取消时忽略
        } finally {
            // Runs on cancellation as well, so the flag drops briefly before the restarted effect
            // sets it again.
            cropPreviewLoading = false
        }
    }

    // The layers are stacked in order: header, crop column, then the bottom bar drawn over the
    // lower edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        CameraHeader(onBack = onBack)
        // The 50dp top and 160dp bottom padding keep the crop area clear of the header and of the
        // overlaid bottom bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 50.dp, bottom = 160.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PhotoUploadV2CropArea(
                bitmap = bitmap,
                processedCropPreview = cropPreviewProcessed,
                cropRectNorm = cropRectNorm,
                onCropRectNormChange = { cropRectNorm = it },
                onInteractingChanged = { cropInteracting = it },
                showProcessingTip = cropPreviewLoading,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF222222))
            )
        }

        // Confirm crops the full-resolution bitmap again with the current frame rather than
        // passing on the processed preview. Rotate passes the uncropped bitmap, and the frame
        // resets once the caller supplies a new bitmap.
        PhotoUploadV2BottomBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            horizontalPadding = 48.dp,
            leftContent = {
                PhotoUploadV2IconCircleButton(
                    iconRes = R.drawable.ic_photo_upload_v2_retake,
                    label = "重拍",
                    onClick = onBack,
                    enabled = true,
                    containerColor = Color.White.copy(alpha = 0.14f),
                    iconTint = Color(0xFF4255FF)
                )
            },
            centerContent = {
                ConfirmCircleButton(enabled = true) {
                    // 确保确认提交的裁切图与当前预览裁切框一致
                    onConfirm(cropBitmapByNorm(bitmap, cropRectNorm))
                }
            },
            rightContent = {
                PhotoUploadV2IconCircleButton(
                    iconRes = R.drawable.ic_photo_upload_v2_rotate_left,
                    label = "左转90°",
                    onClick = { onRotateLeft(bitmap) },
                    enabled = true,
                    containerColor = Color.White.copy(alpha = 0.14f),
                    iconTint = Color(0xFF4255FF)
                )
            }
        )
    }
}

/**
 * When disabled, the blue fill drops to 50% alpha and the icon to 35%. This screen only ever
 * passes enabled = true.
 */
@Composable
private fun ConfirmCircleButton(enabled: Boolean, onClick: () -> Unit) {
    PhotoUploadV2ActionCircleButton(
        onClick = onClick,
        enabled = enabled,
        size = 64.dp
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(Color(0xFF4255FF).copy(alpha = if (enabled) 1f else 0.5f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_photo_upload_v2_confirm),
                contentDescription = "确认",
                modifier = Modifier.size(34.dp),
                tint = Color.White.copy(alpha = if (enabled) 1f else 0.35f)
            )
        }
    }
}

/**
 * Holds no crop rectangle of its own. It draws the frame it is given and reports each drag step as
 * a new normalized rect, along with drag start and end.
 */
@Composable
private fun PhotoUploadV2CropArea(
    bitmap: Bitmap,
    processedCropPreview: Bitmap?,
    cropRectNorm: Rect,
    onCropRectNormChange: (Rect) -> Unit,
    onInteractingChanged: (Boolean) -> Unit,
    showProcessingTip: Boolean,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Hit radius around the frame's edges and corners, passed to hitTestHandle.
    val touchSlopPx = with(density) { 22.dp.toPx() }
    // Smallest width and height a drag may leave the frame, enforced by applyDrag in screen
    // pixels.
    val minSizePx = with(density) { 48.dp.toPx() }

    // pointerInput restarts only when bitmap or its drawn rect changes, so the gesture lambdas
    // outlive recompositions; they read the rect and callback through these holders to see current
    // values rather than the ones captured at start.
    val cropRectNormLatest = rememberUpdatedState(cropRectNorm)
    val onInteractingChangedLatest = rememberUpdatedState(onInteractingChanged)
    // A local copy of the dragging flag, so this area can hide the preview at once without waiting
    // for the parent's state to come back down.
    var isDraggingLocal by remember { mutableStateOf(false) }

    // Sits at 0 while dragging, while no preview exists, or while processing. It fades to 1 over
    // 140 ms once a fresh preview arrives.
    val processedAlpha by animateFloatAsState(
        targetValue = if (isDraggingLocal || processedCropPreview == null || showProcessingTip) 0f else 1f,
        animationSpec = tween(140),
        label = "processedAlpha"
    )

    BoxWithConstraints(modifier = modifier) {
        // Constraints are in pixels, so every rect below is in the same pixel space as pointer
        // positions and the Canvas.
        val containerW = constraints.maxWidth.toFloat()
        val containerH = constraints.maxHeight.toFloat()

        // 计算图片在容器内的实际绘制区域（保持宽高比）
        val bitmapRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        // Example: a 1000x1500 container (ratio 0.667) with a 4000x3000 bitmap (ratio 1.333) takes
        // the else branch. There renderH = 1000 / 1.333 = 750 and top = (1500 - 750) / 2 = 375,
        // giving imgR (0, 375, 1000, 1125).
        val containerRatio = containerW / containerH

        // Fit-center rectangle: the side whose ratio is relatively larger fills the container, and
        // the other axis is centered.
        val imgR: Rect = if (containerRatio > bitmapRatio) {
            // 典型：左/右黑边
            val renderW = bitmapRatio * containerH
            val left = (containerW - renderW) / 2f
            Rect(left, 0f, left + renderW, containerH)
        } else {
            // 典型：顶/底黑边
            val renderH = containerW / bitmapRatio
            val top = (containerH - renderH) / 2f
            Rect(0f, top, containerW, top + renderH)
        }

        // Computed at composition time and used only to place the processing tip. The Canvas
        // recomputes its own copy when drawing.
        val cropInnerRectPx = normToPx(cropRectNorm, imgR)

        Box(Modifier.fillMaxSize()) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(bitmap, imgR) {
                        // Lives as long as this pointerInput block. It is set at each drag start
                        // and cleared at end or cancel, so a drag that starts off the frame moves
                        // nothing.
                        var activeHandle: Handle? = null

                        // Updates the local flag and the parent's flag together, so hiding the
                        // preview and suspending processing stay in step.
                        fun syncInteracting(interacting: Boolean) {
                            isDraggingLocal = interacting
                            onInteractingChangedLatest.value.invoke(interacting)
                        }

                        // Each onDrag step applies only the latest delta to the current frame read
                        // through the holder, rather than accumulating from the start of the drag.
                        // Events are consumed only when a handle is active.
                        detectDragGestures(
                            onDragStart = { down ->
                                val curNorm = cropRectNormLatest.value
                                val curPx = normToPx(curNorm, imgR)
                                activeHandle = hitTestHandle(down, curPx, touchSlopPx)
                                syncInteracting(activeHandle != null)
                            },
                            onDragEnd = {
                                activeHandle = null
                                syncInteracting(false)
                            },
                            onDragCancel = {
                                activeHandle = null
                                syncInteracting(false)
                            },
                            onDrag = { change, dragAmount ->
                                val handle = activeHandle ?: return@detectDragGestures
                                syncInteracting(true)

                                val updatedPx = applyDrag(
                                    crop = normToPx(cropRectNormLatest.value, imgR),
                                    handle = handle,
                                    drag = dragAmount,
                                    bounds = imgR,
                                    minSizePx = minSizePx
                                )
                                onCropRectNormChange(pxToNorm(updatedPx, imgR))
                                change.consume()
                            }
                        )
                    }
            ) {
                // 1) 原图（图片不拉伸铺满）
                drawImage(
                    image = bitmap.asImageBitmap(),
                    dstOffset = IntOffset(imgR.left.toInt(), imgR.top.toInt()),
                    dstSize = IntSize(imgR.width.toInt(), imgR.height.toInt()),
                    alpha = 1f
                )

                // The whole canvas is dimmed first, and then the frame's contents are drawn on top
                // without the dim. That is how the area outside the frame looks masked.
                val inner = normToPx(cropRectNorm, imgR)

                // 2) 裁切窗口外的黑色遮罩
                drawRect(color = Color.Black.copy(alpha = 0.5f))

                // 3) 裁切窗口内显示处理后的预览
                if (!isDraggingLocal && processedCropPreview != null && !showProcessingTip && processedAlpha > 0f) {
                    // The preview is stretched to the frame's on-screen size. It was cut from the
                    // same normalized rect, so its aspect ratio matches up to rounding.
                    drawImage(
                        image = processedCropPreview.asImageBitmap(),
                        dstOffset = IntOffset(inner.left.toInt(), inner.top.toInt()),
                        dstSize = IntSize(inner.width.toInt(), inner.height.toInt()),
                        alpha = processedAlpha
                    )
                } else {
                    // Fallback: the matching region of the original bitmap, redrawn undimmed.
                    // Example: with left 0.06 on a 4000 px wide bitmap, srcLeft = 240.
                    val srcLeft = (cropRectNorm.left * bitmap.width).toInt().coerceIn(0, bitmap.width - 1)
                    val srcTop = (cropRectNorm.top * bitmap.height).toInt().coerceIn(0, bitmap.height - 1)
                    val srcW = (cropRectNorm.width * bitmap.width).toInt().coerceAtLeast(1)
                    val srcH = (cropRectNorm.height * bitmap.height).toInt().coerceAtLeast(1)
                    drawImage(
                        image = bitmap.asImageBitmap(),
                        srcOffset = IntOffset(srcLeft, srcTop),
                        srcSize = IntSize(srcW, srcH),
                        dstOffset = IntOffset(inner.left.toInt(), inner.top.toInt()),
                        dstSize = IntSize(inner.width.toInt(), inner.height.toInt())
                    )
                }

                // 4) 参考线 + 框 + 手柄
                val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 10f), 0f)
                // The guides split the frame into thirds. Example: with inner left 100 and width
                // 600, the vertical lines fall at x = 300 and x = 500.
                val refLines = Color.White.copy(alpha = 0.22f)

                val leftV = inner.left + inner.width / 3f
                val leftV2 = inner.left + inner.width * 2f / 3f
                val topH = inner.top + inner.height / 3f
                val topH2 = inner.top + inner.height * 2f / 3f

                drawLine(refLines, Offset(leftV, inner.top), Offset(leftV, inner.bottom), strokeWidth = 1.2f, pathEffect = dash, cap = StrokeCap.Round)
                drawLine(refLines, Offset(leftV2, inner.top), Offset(leftV2, inner.bottom), strokeWidth = 1.2f, pathEffect = dash, cap = StrokeCap.Round)
                drawLine(refLines, Offset(inner.left, topH), Offset(inner.right, topH), strokeWidth = 1.2f, pathEffect = dash, cap = StrokeCap.Round)
                drawLine(refLines, Offset(inner.left, topH2), Offset(inner.right, topH2), strokeWidth = 1.2f, pathEffect = dash, cap = StrokeCap.Round)

                drawRect(
                    color = Color.White.copy(alpha = 0.95f),
                    topLeft = Offset(inner.left, inner.top),
                    size = Size(inner.width, inner.height),
                    style = Stroke(width = 2f)
                )

                // Corner marks use dp sizes converted with the DrawScope density, so they keep the
                // same physical size on any screen.
                val cornerStroke = 8.dp.toPx()
                val cornerLen = 24.dp.toPx()
                // Draws an L from the corner point along both axes. dirX and dirY are +1 or -1 so
                // the arms point into the frame.
                fun drawCornerPill(x: Float, y: Float, dirX: Float, dirY: Float) {
                    val p = Path()
                    p.moveTo(x + dirX * cornerLen, y)
                    p.lineTo(x, y)
                    p.lineTo(x, y + dirY * cornerLen)
                    drawPath(p, Color.White, style = Stroke(width = cornerStroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
                // The four calls cover the top-left, top-right, bottom-left and bottom-right
                // corners, each with its arms turned inward.
                drawCornerPill(inner.left, inner.top, 1f, 1f)
                drawCornerPill(inner.right, inner.top, -1f, 1f)
                drawCornerPill(inner.left, inner.bottom, 1f, -1f)
                drawCornerPill(inner.right, inner.bottom, -1f, -1f)

                // The edge bars are centered on each edge's midpoint and straddle the border line
                // by half their thickness.
                val edgeHandleLen = 22.dp.toPx()
                val edgeHandleThickness = 8.dp.toPx()
                val edgeHandleRadius = 4.dp.toPx()

                val centerX = inner.left + inner.width / 2f
                val centerY = inner.top + inner.height / 2f

                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(centerX - edgeHandleLen / 2f, inner.top - edgeHandleThickness / 2f),
                    size = Size(edgeHandleLen, edgeHandleThickness),
                    cornerRadius = CornerRadius(edgeHandleRadius, edgeHandleRadius)
                )
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(centerX - edgeHandleLen / 2f, inner.bottom - edgeHandleThickness / 2f),
                    size = Size(edgeHandleLen, edgeHandleThickness),
                    cornerRadius = CornerRadius(edgeHandleRadius, edgeHandleRadius)
                )
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(inner.left - edgeHandleThickness / 2f, centerY - edgeHandleLen / 2f),
                    size = Size(edgeHandleThickness, edgeHandleLen),
                    cornerRadius = CornerRadius(edgeHandleRadius, edgeHandleRadius)
                )
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(inner.right - edgeHandleThickness / 2f, centerY - edgeHandleLen / 2f),
                    size = Size(edgeHandleThickness, edgeHandleLen),
                    cornerRadius = CornerRadius(edgeHandleRadius, edgeHandleRadius)
                )
            }

            // isDraggingLocal hides the tip at once when a drag starts, before the parent's
            // loading flag is reset.
            if (showProcessingTip && !isDraggingLocal) {
                val tipW = with(density) { 22.dp.toPx() }
                val tipH = with(density) { 8.dp.toPx() }
                Text(
                    text = "处理中",
                    modifier = Modifier
                        .offset {
                            // x is the frame's center minus 22dp, not minus the measured text
                            // width, and y is 8dp below the frame's top. Both are clamped to 0 so
                            // the tip stays inside the area.
                            IntOffset(
                                (cropInnerRectPx.left + cropInnerRectPx.width / 2f - tipW).toInt().coerceAtLeast(0),
                                (cropInnerRectPx.top + tipH).toInt().coerceAtLeast(0)
                            )
                        }
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Linear map from the 0..1 bitmap space into the drawn image rect. Example: with imgR (0, 375,
 * 1000, 1125), a norm left of 0.06 maps to 60 and a norm top of 0.06 maps to 375 + 0.06 * 750 =
 * 420.
 */
internal fun normToPx(norm: Rect, imageRect: Rect): Rect {
    val left = imageRect.left + norm.left * imageRect.width
    val top = imageRect.top + norm.top * imageRect.height
    val right = imageRect.left + norm.right * imageRect.width
    val bottom = imageRect.top + norm.bottom * imageRect.height
    return Rect(left, top, right, bottom)
}

/**
 * Inverse of normToPx. Each edge is clamped to 0..1, and the min/max pairing always yields left <=
 * right and top <= bottom, even if the pixel rect was flipped.
 */
internal fun pxToNorm(px: Rect, imageRect: Rect): Rect {
    val l = ((px.left - imageRect.left) / imageRect.width).coerceIn(0f, 1f)
    val t = ((px.top - imageRect.top) / imageRect.height).coerceIn(0f, 1f)
    val r = ((px.right - imageRect.left) / imageRect.width).coerceIn(0f, 1f)
    val b = ((px.bottom - imageRect.top) / imageRect.height).coerceIn(0f, 1f)
    return Rect(min(l, r), min(t, b), max(l, r), max(t, b))
}

/**
 * Returns null when the point lies outside the frame grown by hit on every side. Otherwise corners
 * win over edges, and edges over MOVE. Example: with crop (60, 420, 940, 1080) and hit 22, (70,
 * 430) gives LT, (500, 430) gives T, and (500, 700) gives MOVE. In a frame narrower than 2 * hit,
 * the left checks come first and so win.
 */
internal fun hitTestHandle(pos: Offset, cropPx: Rect, hit: Float): Handle? {
    val pL = cropPx.left - hit
    val pR = cropPx.right + hit
    val pT = cropPx.top - hit
    val pB = cropPx.bottom + hit
    if (pos.x < pL || pos.x > pR || pos.y < pT || pos.y > pB) return null

    val nearLeft = abs(pos.x - cropPx.left) <= hit
    val nearRight = abs(pos.x - cropPx.right) <= hit
    val nearTop = abs(pos.y - cropPx.top) <= hit
    val nearBottom = abs(pos.y - cropPx.bottom) <= hit

    return when {
        nearLeft && nearTop -> Handle.LT
        nearRight && nearTop -> Handle.RT
        nearLeft && nearBottom -> Handle.LB
        nearRight && nearBottom -> Handle.RB
        nearLeft -> Handle.L
        nearRight -> Handle.R
        nearTop -> Handle.T
        nearBottom -> Handle.B
        pos.x in cropPx.left..cropPx.right && pos.y in cropPx.top..cropPx.bottom -> Handle.MOVE
        else -> null
    }
}

/**
 * MOVE shifts the frame without resizing it. Every other handle moves only its own edges. Then
 * each edge is clamped to bounds, and any side below minSizePx is widened around its center.
 */
internal fun applyDrag(crop: Rect, handle: Handle, drag: Offset, bounds: Rect, minSizePx: Float): Rect {
    var l = crop.left
    var t = crop.top
    var r = crop.right
    var b = crop.bottom

    when (handle) {
        Handle.MOVE -> {
            val w = crop.width
            val h = crop.height
            // Clamping to the far limit first and then the near limit means that if the frame were
            // wider than bounds, it would stick to the left (or top) edge.
            l = (l + drag.x).coerceAtMost(bounds.right - w).coerceAtLeast(bounds.left)
            t = (t + drag.y).coerceAtMost(bounds.bottom - h).coerceAtLeast(bounds.top)
            r = l + w
            b = t + h
        }
        Handle.LT -> { l += drag.x; t += drag.y }
        Handle.RT -> { r += drag.x; t += drag.y }
        Handle.LB -> { l += drag.x; b += drag.y }
        Handle.RB -> { r += drag.x; b += drag.y }
        Handle.L -> { l += drag.x }
        Handle.R -> { r += drag.x }
        Handle.T -> { t += drag.y }
        Handle.B -> { b += drag.y }
    }

    // Clamping each edge on its own keeps a resized frame inside the image but may leave it
    // thinner than the minimum, which is handled next.
    l = l.coerceIn(bounds.left, bounds.right)
    r = r.coerceIn(bounds.left, bounds.right)
    t = t.coerceIn(bounds.top, bounds.bottom)
    b = b.coerceIn(bounds.top, bounds.bottom)

    // This also catches crossed edges. Example: l = 200, r = 120 with a 48 px minimum gives c =
    // 160, so l = 136 and r = 184.
    if (r - l < minSizePx) {
        val c = (l + r) / 2f
        l = (c - minSizePx / 2f).coerceIn(bounds.left, bounds.right - minSizePx)
        r = l + minSizePx
    }
    if (b - t < minSizePx) {
        val c = (t + b) / 2f
        t = (c - minSizePx / 2f).coerceIn(bounds.top, bounds.bottom - minSizePx)
        b = t + minSizePx
    }

    return Rect(l, t, r, b)
}

/** 根据归一化裁切框从原图裁出子图 */
private fun cropBitmapByNorm(bitmap: Bitmap, norm: Rect): Bitmap {
    // Normalized edges become whole bitmap pixels. Example: on a 4000x3000 bitmap with the default
    // frame, l = 240, t = 180, r = 3760 and b = 2820, giving a 3520x2640 crop.
    val l = (norm.left * bitmap.width.toFloat()).toInt().coerceIn(0, bitmap.width - 1)
    val t = (norm.top * bitmap.height.toFloat()).toInt().coerceIn(0, bitmap.height - 1)
    // The lower limit of l + 1 (and t + 1 below) guarantees a width and height of at least one
    // pixel, even when the frame has collapsed.
    val r = (norm.right * bitmap.width.toFloat()).toInt().coerceIn(l + 1, bitmap.width)
    val b = (norm.bottom * bitmap.height.toFloat()).toInt().coerceIn(t + 1, bitmap.height)
    val cropW = (r - l).coerceAtLeast(1)
    val cropH = (b - t).coerceAtLeast(1)
    // The crop is taken from the bitmap passed in, and the on-screen size of the image plays no
    // part.
    return Bitmap.createBitmap(bitmap, l, t, cropW, cropH)
}
