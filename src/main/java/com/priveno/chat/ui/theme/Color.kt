/*
 * Holds the fixed ARGB colors for a warm dark palette; Theme.kt maps most of them into the
 * Material dark scheme, while EmberPrimaryDark, the bubble colors and TextHint are not part of
 * that scheme.
 */
package com.priveno.chat.ui.theme

import androidx.compose.ui.graphics.Color

// Ember Orange warm palette
val EmberPrimary = Color(0xFFFF7A1A)
val EmberPrimaryDark = Color(0xFFE76712)
val EmberPrimaryContainer = Color(0xFF4A2A12)
val EmberOnPrimaryContainer = Color(0xFFFFD9BC)

val GoldSecondary = Color(0xFFD4AF37)

val BackgroundDark = Color(0xFF0B0B0C)
val SurfaceDark = Color(0xFF14110F)
val SurfaceContainerDark = Color(0xFF1C1613)
val SurfaceVariantDark = Color(0xFF231C18)

// Bubble colors
val BubbleOutgoing = Color(0xFF3A2A1C)
/**
 * Same value as SurfaceContainerDark, so incoming bubbles match the surface container color.
 */
val BubbleIncoming = Color(0xFF1C1613)

val TextPrimary = Color(0xFFE9E1D3)
val TextSecondary = Color(0xFFA39B92)
val TextHint = Color(0xFF6D655E)

val ErrorRed = Color(0xFFC84532)
val ErrorRedLight = Color(0xFF3A1A14)
