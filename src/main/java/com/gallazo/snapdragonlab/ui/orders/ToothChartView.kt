/*
 * Draws a tappable chart of 32 teeth laid out on two half-ellipse arches. Teeth 1 to 16 run left
 * to right on the upper arch, teeth 17 to 32 run right to left on the lower arch, and the selected
 * numbers are listed below. All geometry lives in a fixed 480 by 320 unit design space:
 * ToothChartView derives a dp-per-unit scale from the available width, archPosition gives each
 * tooth's centre and rotation in those units, and ToothButton converts them to dp and draws the
 * outline that toothPath builds for the toothCategory. Selection state stays with the caller,
 * since taps only call onToggle with the tooth number and the highlight comes back in through
 * selectedTeeth.
 */
package com.gallazo.snapdragonlab.ui.orders

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import com.gallazo.snapdragonlab.ui.theme.BrandTeal

/**
 * Design-unit size of one tooth box; toothPoint divides outline coordinates by these values, so
 * every outline is written on a 24 by 34 grid.
 */
private const val TOOTH_WIDTH = 24f
private const val TOOTH_HEIGHT = 34f
/**
 * Design space of the whole chart; its 480/320 = 1.5 ratio sets the aspectRatio, so the height
 * tracks the width and both arches fit.
 */
private const val CANVAS_WIDTH = 480f
private const val CANVAS_HEIGHT = 320f
/**
 * Ellipse centre and radii used by archPosition; with RX 190 the arch ends land at x 50 and x 430,
 * and the upper crest near y 25 and the lower near y 305.
 */
private const val ARCH_CX = 240f
private const val ARCH_CY_UPPER = 135f
private const val ARCH_CY_LOWER = 195f
private const val ARCH_RX = 190f
private const val ARCH_RY_UPPER = 110f
private const val ARCH_RY_LOWER = 110f

@Composable
fun ToothChartView(
    selectedTeeth: Set<Int>,
    onToggle: (Int) -> Unit
) {
    Column {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(CANVAS_WIDTH / CANVAS_HEIGHT)
        ) {
            // dp per design unit, e.g. a 360 dp wide chart gives 0.75, so each tooth box is 18 by
            // 25.5 dp.
            val scale = maxWidth.value / CANVAS_WIDTH
            Box(modifier = Modifier.fillMaxSize()) {
                (1..16).forEach { n ->
                    val position = archPosition(n - 1, isLower = false)
                    // Upper tooth n uses index n - 1, so tooth 1 sits at the left end and tooth 16
                    // at the right.
                    ToothButton(
                        number = n,
                        position = position,
                        scale = scale,
                        isSelected = selectedTeeth.contains(n),
                        onTap = { onToggle(n) }
                    )
                }
                (17..32).forEach { n ->
                    val position = archPosition(32 - n, isLower = true)
                    // Lower indexes run backwards as 32 - n, so tooth 17 takes index 15 on the
                    // right and tooth 32 takes index 0 beneath tooth 1.
                    ToothButton(
                        number = n,
                        position = position,
                        scale = scale,
                        isSelected = selectedTeeth.contains(n),
                        onTap = { onToggle(n) }
                    )
                }
            }
        }
        // Sorting makes the listed order independent of the Set's iteration order.
        Text(
            text = if (selectedTeeth.isEmpty()) "No teeth selected."
            else "Selected teeth: ${selectedTeeth.sorted().joinToString(", ")}",
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

@Composable
private fun ToothButton(
    number: Int,
    position: ArchPosition,
    scale: Float,
    isSelected: Boolean,
    onTap: () -> Unit
) {
    val widthDp = (TOOTH_WIDTH * scale).dp
    val heightDp = (TOOTH_HEIGHT * scale).dp
    // Tooth centre in dp; the offset below subtracts half the box size so the box is centred on
    // this point.
    val cx = (position.x * scale).dp
    val cy = (position.y * scale).dp
    val category = remember(number) { toothCategory(number) }

    val fillColor = if (isSelected) BrandTeal else MaterialTheme.colorScheme.surface
    val strokeColor = if (isSelected) BrandTeal else MaterialTheme.colorScheme.onSurfaceVariant
    val labelColor = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant

    val density = LocalDensity.current
    val widthPx = with(density) { widthDp.toPx() }
    val heightPx = with(density) { heightDp.toPx() }
    // The path is built in pixels and cached until the category or pixel size changes, so a change
    // in width or density rebuilds it.
    val path: Path = remember(category, widthPx, heightPx) {
        toothPath(category, widthPx, heightPx)
    }

    Box(
        modifier = Modifier
            .offset(x = cx - widthDp / 2f, y = cy - heightDp / 2f)
            .size(widthDp, heightDp),
        contentAlignment = Alignment.Center
    ) {
        val interaction = remember { MutableInteractionSource() }
        // Only this inner box is rotated, so the outline turns with the arch while the number
        // label stays upright; indication = null suppresses the press ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .rotate(position.rotationDegrees)
                .clickable(interactionSource = interaction, indication = null, onClick = onTap)
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawPath(path = path, color = fillColor)
                // Stroke width is in pixels, 1.2 times the scale.
                drawPath(path = path, color = strokeColor, style = Stroke(width = scale * 1.2f))
            }
        }
        // Label size follows the scale, e.g. 9 sp on a 480 dp wide chart.
        Text(
            text = number.toString(),
            fontSize = (9f * scale).sp,
            color = labelColor
        )
    }
}

/** Returns the centre and rotation of tooth index 0..15 on the upper or lower arch. */
private fun archPosition(index: Int, isLower: Boolean): ArchPosition {
    // Steps of 12 degrees over indexes 0..15 span -90 to +90; index 0 gives sin -1, so x = 240 -
    // 190 = 50, and index 15 gives x = 430.
    val angleDegrees = index * 12.0 - 90.0
    val rad = Math.toRadians(angleDegrees)
    val cx = ARCH_CX + ARCH_RX * sin(rad).toFloat()
    return if (isLower) {
        // The lower arch bulges downward: cos is 0 at both ends (y 195) and about 0.9945 at index
        // 7 (y ≈ 304.4); the upper arch mirrors this and reaches y ≈ 25.6.
        val cy = ARCH_CY_LOWER + ARCH_RY_LOWER * cos(rad).toFloat()
        // At index 0 both arches rotate by 90 degrees; mid-arch the upper tooth is near 180 and
        // the lower near 0, so each outline's narrow end points away from the arch centre.
        ArchPosition(cx, cy, (-angleDegrees).toFloat())
    } else {
        val cy = ARCH_CY_UPPER - ARCH_RY_UPPER * cos(rad).toFloat()
        ArchPosition(cx, cy, (angleDegrees + 180.0).toFloat())
    }
}

private fun toothCategory(tooth: Int): ToothCategory {
    // pos is the place within a 16-tooth run (0..15), and fromCenter folds it to the distance from
    // the nearer end of that run (0..7).
    val pos = (tooth - 1) % 16
    val fromCenter = if (pos <= 7) pos else (15 - pos)
    return when {
        // Places 0 to 4 are molars, 5 is the canine, and 6 to 7 are incisors; e.g. tooth 11 gives
        // pos 10 and 15 - 10 = 5, so it is a canine.
        fromCenter in 0..4 -> ToothCategory.MOLAR
        fromCenter == 5 -> ToothCategory.CANINE
        else -> ToothCategory.INCISOR
    }
}

/**
 * Maps a point on the 24 by 34 design grid to the given pixel size, e.g. x 12 on a 36 px wide
 * tooth becomes 18.
 */
private fun toothPoint(width: Float, height: Float, x: Float, y: Float): Offset =
    Offset(x = (x / TOOTH_WIDTH) * width, y = (y / TOOTH_HEIGHT) * height)

/**
 * These helpers are lineTo and quadraticTo that take design-grid coordinates and scale them
 * through toothPoint.
 */
private fun Path.addLine(width: Float, height: Float, x: Float, y: Float) {
    val point = toothPoint(width, height, x, y)
    lineTo(point.x, point.y)
}

private fun Path.addQuad(
    width: Float,
    height: Float,
    controlX: Float,
    controlY: Float,
    endX: Float,
    endY: Float
) {
    val c = toothPoint(width, height, controlX, controlY)
    val end = toothPoint(width, height, endX, endY)
    quadraticTo(c.x, c.y, end.x, end.y)
}

private fun toothPath(category: ToothCategory, width: Float, height: Float): Path {
    val path = Path()
    val startX = when (category) {
        ToothCategory.INCISOR -> 5f
        ToothCategory.CANINE -> 4f
        ToothCategory.MOLAR -> 2f
    }
    val startY = when (category) {
        ToothCategory.INCISOR -> 4f
        ToothCategory.CANINE -> 11f
        ToothCategory.MOLAR -> 10f
    }
    // Each outline starts at (startX, startY) on its left edge, and close() draws the straight left
    // side back from the last point, such as incisor (5,11) to (5,4).
    val start = toothPoint(width, height, startX, startY)
    path.moveTo(start.x, start.y)
    when (category) {
        // Incisor: a flat top with rounded corners from x 5 to x 19 and sides down to y 11, then a
        // taper to a single narrow tip near y 33.
        ToothCategory.INCISOR -> {
            path.addLine(width, height, 5f, 2f)
            path.addQuad(width, height, 5f, 1f, 7f, 1f)
            path.addLine(width, height, 17f, 1f)
            path.addQuad(width, height, 19f, 1f, 19f, 2f)
            path.addLine(width, height, 19f, 4f)
            path.addLine(width, height, 19f, 11f)
            path.addQuad(width, height, 19f, 15f, 15f, 17f)
            path.addLine(width, height, 13f, 31f)
            path.addQuad(width, height, 12f, 33f, 11f, 31f)
            path.addLine(width, height, 9f, 17f)
            path.addQuad(width, height, 5f, 15f, 5f, 11f)
        }
        // Canine: the top rises to a peak at (12, 1), then the outline tapers to one tip near y
        // 34.
        ToothCategory.CANINE -> {
            path.addQuad(width, height, 4f, 5f, 12f, 1f)
            path.addQuad(width, height, 20f, 5f, 20f, 11f)
            path.addLine(width, height, 20f, 15f)
            path.addQuad(width, height, 20f, 18f, 17f, 20f)
            path.addLine(width, height, 14f, 33f)
            path.addQuad(width, height, 13f, 34f, 12f, 34f)
            path.addQuad(width, height, 11f, 34f, 10f, 33f)
            path.addLine(width, height, 7f, 20f)
            path.addQuad(width, height, 4f, 18f, 4f, 15f)
        }
        // Molar: three quad arcs form a bumped top edge, and the bottom splits into two tips near
        // x 8 to 9 and x 15 to 16, with a notch rising to y 24 between them.
        ToothCategory.MOLAR -> {
            path.addQuad(width, height, 2f, 4f, 6f, 2f)
            path.addQuad(width, height, 9f, 0.5f, 12f, 2.5f)
            path.addQuad(width, height, 15f, 0.5f, 18f, 2f)
            path.addQuad(width, height, 22f, 4f, 22f, 10f)
            path.addLine(width, height, 22f, 18f)
            path.addQuad(width, height, 22f, 21f, 17f, 22f)
            path.addLine(width, height, 16f, 33f)
            path.addQuad(width, height, 15f, 34.5f, 14f, 32f)
            path.addLine(width, height, 12.5f, 24f)
            path.addLine(width, height, 11.5f, 24f)
            path.addLine(width, height, 10f, 32f)
            path.addQuad(width, height, 9f, 34.5f, 8f, 33f)
            path.addLine(width, height, 7f, 22f)
            path.addQuad(width, height, 2f, 21f, 2f, 18f)
        }
    }
    path.close()
    return path
}
