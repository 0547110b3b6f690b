/*
 * Turns pointer drags into crop-rectangle edits. On drag start, the normalized crop is converted
 * to pixels and hit-tested for a handle. Each drag delta then moves that handle within the image
 * bounds and minimum size, and the result is reported back in normalized form. Start sets the
 * interacting flags, and both end and cancel clear them.
 */
package com.teldabex.teacher.ui.screen

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.cropAreaDrag(
    imageRect: Rect,
    hitSlopPx: Float,
    isInteracting: MutableState<Boolean>,
    latestOnInteractingChanged: State<(Boolean) -> Unit>,
    latestCropRectNorm: State<Rect>,
    minSizePx: Float,
    onCropRectNormChange: (Rect) -> Unit
) {
    var activeHandle: Handle? = null
    var dragStartRectPx: Rect? = null

    detectDragGestures(
        onDragStart = { start ->
            isInteracting.value = true
            latestOnInteractingChanged.value(true)
            val crop = normToPx(latestCropRectNorm.value, imageRect)
            activeHandle = hitTestHandle(start, crop, hitSlopPx)
            dragStartRectPx = crop
        },
        onDragEnd = {
            activeHandle = null
            dragStartRectPx = null
            isInteracting.value = false
            latestOnInteractingChanged.value(false)
        },
        onDragCancel = {
            activeHandle = null
            dragStartRectPx = null
            isInteracting.value = false
            latestOnInteractingChanged.value(false)
        },
    ) { change, dragAmount ->
        val handle = activeHandle ?: return@detectDragGestures
        // The change is consumed only when the drag started on a handle; drags that miss every
        // handle return early and are left unconsumed.
        change.consume()

        val newRectPx = applyDrag(
            crop = dragStartRectPx ?: normToPx(latestCropRectNorm.value, imageRect),
            handle = handle,
            drag = dragAmount,
            bounds = imageRect,
            minSizePx = minSizePx
        )
        // The result is stored because each dragAmount is a per-event delta, not a cumulative one,
        // so the next event must build on this updated rect rather than the start rect.
        dragStartRectPx = newRectPx
        onCropRectNormChange(pxToNorm(newRectPx, imageRect))
    }
}
