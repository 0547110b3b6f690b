/*
 * Wraps content in a full-size box that can be dragged rightwards from the left edge to trigger a
 * back action. A pointer-input loop filters touches by where they start and which way they cross
 * touch slop, then snaps one shared Animatable to the finger's horizontal distance. The offset
 * modifier and the inner layers read that value to shift, round, shadow and dim the page. On
 * release the same Animatable either slides off-screen before onSwipeBack runs, or eases back to
 * zero.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun EdgeSwipeBackGesture(
    onSwipeBack: () -> Unit,
    canSwipeBack: Boolean = true,
    edgeWidth: Dp = 20.dp,
    swipeThreshold: Dp = 120.dp,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Converted to pixels on each composition; with the defaults at density 2.0 the edge zone is
    // 40px and the threshold 240px.
    val edgeWidthPx = with(density) { edgeWidth.toPx() }
    val swipeThresholdPx = with(density) { swipeThreshold.toPx() }

    // Horizontal page displacement in pixels, written by snapTo while dragging and by animateTo on
    // release.
    val offsetX = remember { Animatable(0f) }
    val coroutineScope = rememberCoroutineScope()
    var isDragging by remember { mutableStateOf(false) }
    // Kept per gesture so the drag distance is measured from where the finger landed, not from
    // where slop was crossed.
    var initialDownX by remember { mutableStateOf(0f) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(canSwipeBack) {
                // Keying pointerInput on canSwipeBack restarts this block whenever it changes, so
                // while it is false no touch is handled at all.
                if (!canSwipeBack) return@pointerInput

                awaitPointerEventScope {
                    while (true) {
                        // With requireUnconsumed = false, a down already consumed by child content
                        // can still start a swipe.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val startX = down.position.x
                        initialDownX = startX

                        // Only touches starting at the left edge can begin a swipe
                        if (startX > edgeWidthPx) {
                            continue
                        }

                        // Accept the drag only when it moves mostly rightwards
                        var accepted = false
                        val touchSlop = awaitTouchSlopOrCancellation(down.id) { change, over ->
                            val dx = over.x
                            val dy = over.y
                            // The callback gets the movement past slop; over = (10, 3) is
                            // accepted, while (10, 12) or (-10, 0) is not.
                            if (abs(dx) > abs(dy) && dx > 0) {
                                accepted = true
                                change.consume()
                            }
                        }

                        // A null result means the pointer was lifted or consumed elsewhere before
                        // passing slop.
                        if (touchSlop == null || !accepted) {
                            continue
                        }

                        isDragging = true
                        // Halts any settle animation left from the previous swipe so it does not
                        // fight the new drag positions.
                        coroutineScope.launch { offsetX.stop() }

                        // Follow the pointer until it is released
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull { it.id == touchSlop.id }

                            if (change != null && change.pressed) {
                                change.consume()
                                // Down at x=12 with the finger now at x=150 gives deltaX 138, so
                                // the page sits 138px right; moving left of the start clamps to 0.
                                val deltaX = change.position.x - initialDownX
                                coroutineScope.launch {
                                    offsetX.snapTo(max(deltaX, 0f))
                                }
                            }

                            // Becomes true once the tracked pointer is released or missing from
                            // the event.
                            val allUp = event.changes.all { !it.pressed || it.id != touchSlop.id }
                            if (allUp) break
                        }

                        // Past the threshold slide out and go back, otherwise snap back
                        coroutineScope.launch {
                            // Decided from the offset at release: with a 240px threshold, 250px
                            // completes the swipe and 200px springs back.
                            if (offsetX.value >= swipeThresholdPx) {
                                // Screen width in dp times density gives pixels, so the page
                                // slides fully out over 300ms before the callback runs.
                                offsetX.animateTo(configuration.screenWidthDp * density.density, tween(300))
                                onSwipeBack()
                                // The page stays on this screen, so it returns.
                                offsetX.snapTo(0f)
                            } else {
                                offsetX.animateTo(0f, tween(200))
                            }
                            // Cleared only after the animation ends, so corners, shadow and scrim
                            // stay visible while the page settles.
                            isDragging = false
                        }
                    }
                }
            }
            // After the pointer handler, so touch positions stay in the unmoved frame.
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
    ) {
        // Corners and shadow are 8dp only while a drag has moved the page; at rest the content is
        // drawn unclipped.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(if (isDragging && offsetX.value > 0) 8.dp else 0.dp))
                .shadow(
                    elevation = if (isDragging && offsetX.value > 0) 8.dp else 0.dp,
                    shape = RoundedCornerShape(if (isDragging && offsetX.value > 0) 8.dp else 0.dp)
                )
        ) {
            content()
        }

        // Dimming scrim that fades as the page slides away
        if (isDragging && offsetX.value > 0) {
            val screenWidthPx = configuration.screenWidthDp * density.density
            // Alpha falls from 0.3 at offset 0 toward 0 at full width; 540px of a 1080px screen
            // gives 0.15.
            val alpha = (1f - (offsetX.value / screenWidthPx).coerceIn(0f, 1f)) * 0.3f
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = alpha))
            )
        }
    }
}
