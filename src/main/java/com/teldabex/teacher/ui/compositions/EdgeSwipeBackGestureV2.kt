/*
 * Wraps screen content in a layer that follows a rightward drag starting in a narrow strip along
 * the left edge, and treats a long enough drag as a back gesture. The strip's drag callbacks move
 * one shared Animatable horizontal offset, which shifts the content, decides its rounded corners
 * and shadow, and sets the strength of a dark tint drawn over it. Two flags carry the gesture
 * between callbacks: isEdgeSwipe is set when the drag starts, and isDragging is set by the first
 * mostly horizontal move. On release, the content either slides fully off, calls onSwipeBack and
 * then snaps back to zero, or springs back to zero.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 边缘滑动返回手势组件 V2
 *
 * - 只有从左侧边缘区域开始的拖动才会触发返回
 * - 开始拖动时立即停止正在进行的动画
 * - 拖动超过阈值时滑出并回调 onSwipeBack，否则回弹
 */
@Composable
fun EdgeSwipeBackGestureV2(
    onSwipeBack: () -> Unit,
    enabled: Boolean = true,
    edgeWidthDp: Float = 15f,
    swipeThresholdDp: Float = 100f,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Read from the current configuration, so it changes when the screen width changes, for
    // example on rotation; it is the slide-out target and the divisor for the tint's progress.
    val screenWidthPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    val edgeWidthPx = with(density) { edgeWidthDp.dp.toPx() }
    // Compared with the content's offset on release, so the content itself must have moved this
    // far, for example 100 dp at density 2.75 gives 275 px.
    val swipeThresholdPx = with(density) { swipeThresholdDp.dp.toPx() }

    // Remembered so the offset survives recomposition; every change goes through launched
    // coroutines because snapTo, animateTo and stop are suspend functions.
    val offsetX = remember { Animatable(0f) }
    val coroutineScope = rememberCoroutineScope()
    var isEdgeSwipe by remember { mutableStateOf(false) }
    var isDragging by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // 主要内容
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .clip(RoundedCornerShape(if (isDragging && offsetX.value > 0) 8.dp else 0.dp))
                .shadow(
                    elevation = if (isDragging && offsetX.value > 0) 8.dp else 0.dp,
                    shape = RoundedCornerShape(if (isDragging && offsetX.value > 0) 8.dp else 0.dp)
                )
        ) {
            // Lets content be drawn inside the shifted box, so it moves with offsetX and takes the
            // same corners and shadow.
            content()
        }

        // 边缘检测区域
        if (enabled) {
            // Declared after the content so it sits on top and receives touches in the left strip
            // first. Drag positions here are relative to this strip, which stays at the screen's
            // edge while the content moves.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(edgeWidthDp.dp)
                    .pointerInput(enabled) {
                        // Keyed on enabled, so the gesture detector restarts when that value
                        // changes.
                        detectDragGestures(
                            onDragStart = { offset ->
                                // 只有从最左边开始才激活
                                isEdgeSwipe = offset.x <= edgeWidthPx
                                if (isEdgeSwipe) {
                                    // 立即停止任何正在进行的动画
                                    coroutineScope.launch {
                                        // A stopped animateTo ends with a cancellation, so the
                                        // rest of the coroutine that launched it, such as
                                        // onSwipeBack or the flag resets, does not run.
                                        offsetX.stop()
                                    }
                                }
                            },
                            onDragEnd = {
                                if (isEdgeSwipe) {
                                    // Only true if some move was mostly horizontal; a drag that
                                    // was vertical throughout skips the slide-out and just returns
                                    // to zero.
                                    if (isDragging) {
                                        // 实际进行了拖动
                                        coroutineScope.launch {
                                            // Reads the offset at release, for example 300 px
                                            // against a 275 px threshold slides out, while 200 px
                                            // springs back.
                                            if (offsetX.value >= swipeThresholdPx) {
                                                offsetX.animateTo(
                                                    targetValue = screenWidthPx,
                                                    animationSpec = tween(300)
                                                )
                                                // Runs only after the 300 ms slide-out finishes,
                                                // while the content is fully off screen.
                                                onSwipeBack()
                                                // The content stays on this screen, so it returns.
                                                offsetX.snapTo(0f)
                                            } else {
                                                offsetX.animateTo(
                                                    targetValue = 0f,
                                                    animationSpec = tween(200)
                                                )
                                            }
                                            // Cleared only after the animation, so the tint and
                                            // shadow stay visible while the content slides out or
                                            // back.
                                            isDragging = false
                                            isEdgeSwipe = false
                                        }
                                    } else {
                                        // 未实际拖动，重置状态
                                        isDragging = false
                                        isEdgeSwipe = false
                                        coroutineScope.launch {
                                            // 确保回到初始位置
                                            offsetX.animateTo(0f, tween(200))
                                        }
                                    }
                                } else {
                                    // Reached when the drag start failed the edge check; the flags
                                    // are still cleared and the offset is returned to zero.
                                    isDragging = false
                                    isEdgeSwipe = false
                                    // 确保回到初始位置
                                    coroutineScope.launch {
                                        offsetX.animateTo(0f, tween(200))
                                    }
                                }
                            },
                            onDragCancel = {
                                isDragging = false
                                isEdgeSwipe = false
                                coroutineScope.launch { offsetX.animateTo(0f, tween(200)) }
                            },
                            onDrag = { _, dragAmount ->
                                // Once dragging, leftward moves take the content back.
                                if (isEdgeSwipe && (dragAmount.x > 0 || isDragging)) {
                                    // 检查是否真的在拖动（水平移动大于垂直移动）
                                    if (abs(dragAmount.x) > abs(dragAmount.y)) {
                                        // The first mostly horizontal move sets the flag, so later
                                        // moves may also go left and carry the content back.
                                        if (!isDragging) {
                                            isDragging = true
                                        }
                                        coroutineScope.launch {
                                            // Clamped at zero, so a leftward move never pushes the
                                            // content past its resting place, for example offset
                                            // 40 with a move of minus 60 gives 0.
                                            val newOffset = (offsetX.value + dragAmount.x).coerceAtLeast(0f)
                                            offsetX.snapTo(newOffset)
                                        }
                                    }
                                }
                            }
                        )
                    }
            )
        }

        // 背景遮罩
        if (isDragging && offsetX.value > 0) {
            // Fraction of the screen width covered by the offset, for example 270 px of 1080 px
            // gives 0.25 and an alpha of (1 − 0.25) × 0.3 = 0.225, so the tint fades as the
            // content moves further.
            val progress = offsetX.value / screenWidthPx
            // Shifted by the same offset as the content, so the tint covers the moved content
            // rather than the uncovered strip on the left.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .background(
                        Color.Black.copy(alpha = (1f - progress.coerceIn(0f, 1f)) * 0.3f)
                    )
            )
        }
    }
}
