package com.dalteria.utter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared shape for all glass surfaces. */
val GlassShape: Shape = RoundedCornerShape(26.dp)

/**
 * Full-screen background that paints a soft radial mesh of the theme colors
 * over the plain base background.
 *
 * The tints follow the color scheme and are stronger in light mode.
 */
@Composable
fun GlassBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val dark = isSystemInDarkTheme()
    // Light mode gets the stronger tint. The other two orbs are scaled from it: in light mode orbB
    // is 0.42 × 0.85 ≈ 0.36 and orbC is 0.42 × 0.6 ≈ 0.25, so primary always leads.
    val tint = if (dark) 0.30f else 0.42f
    val orbA = scheme.primary.copy(alpha = tint)
    val orbB = scheme.tertiary.copy(alpha = tint * 0.85f)
    val orbC = scheme.secondary.copy(alpha = tint * 0.6f)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(scheme.background)
            .drawBehind {
                // Centres and radii are fractions of the canvas, so the mesh
                // scales with the size of the box.
                val diag = size.maxDimension
                // Each orb fades to transparent, so the overlaps blend. Later rects paint over
                // earlier ones. All three sit above the base background and behind content,
                // because this modifier comes after background().
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(orbA, Color.Transparent),
                        center = Offset(size.width * 0.05f, size.height * 0.08f),
                        radius = diag * 0.65f
                    )
                )
                // This centre is on the right edge, so only half of this orb lands on the canvas.
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(orbB, Color.Transparent),
                        center = Offset(size.width * 1.0f, size.height * 0.45f),
                        radius = diag * 0.60f
                    )
                )
                // This centre is on the bottom edge, so the glow rises from below.
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(orbC, Color.Transparent),
                        center = Offset(size.width * 0.2f, size.height * 1.0f),
                        radius = diag * 0.60f
                    )
                )
            }
    ) {
        // Default text color for everything drawn on the background.
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground) {
            content()
        }
    }
}

/**
 * The glass surface fill: a semi-transparent surface color, slightly more
 * transparent in dark mode.
 */
@Composable
fun glassFill(alpha: Float = 0.62f): Color =
    MaterialTheme.colorScheme.surface.copy(
        alpha = if (isSystemInDarkTheme()) alpha - 0.10f else alpha
    )

/** Subtle light rim that sells the "edge of glass". */
@Composable
fun glassRim(): BorderStroke {
    val dark = isSystemInDarkTheme()
    // The rim runs bright at the top and dim at the bottom, which reads as light falling on the
    // upper edge.
    return BorderStroke(
        1.dp,
        Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = if (dark) 0.22f else 0.95f),
                Color.White.copy(alpha = if (dark) 0.05f else 0.35f)
            )
        )
    )
}

/**
 * A frosted-glass panel: translucent surface over the [GlassBackground] glow
 * plus a hairline rim.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    color: Color? = null,
    contentColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Null colors fall back to the glass fill and the theme's onSurface.
    Card(
        modifier = modifier,
        shape = GlassShape,
        colors = CardDefaults.cardColors(
            containerColor = color ?: glassFill(),
            contentColor = contentColor ?: MaterialTheme.colorScheme.onSurface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = glassRim(),
        content = content
    )
}

/**
 * Convenience wrapper for a padded glass surface — use where a panel holds its
 * own content, laid out in a column.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    alpha: Float = 0.62f,
    color: Color? = null,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier,
        shape = GlassShape,
        color = color ?: glassFill(alpha),
        border = glassRim()
    ) {
        // Padding sits inside the Surface, so the fill and rim cover the full modifier bounds.
        // Children are spaced 10dp apart.
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

/** A [GlassCard] headed by its title, for one section of a screen. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        content()
    }
}
