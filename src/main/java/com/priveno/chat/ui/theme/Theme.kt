/*
 * Wraps Compose content in MaterialTheme with one fixed dark color scheme and the chat typography,
 * with no light scheme or switch on the system setting, so the app looks the same in either system
 * mode.
 */
package com.priveno.chat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here, such as onSecondary or onError, keep the darkColorScheme defaults.
 */
private val PrivenoColorScheme = darkColorScheme(
    primary = EmberPrimary,
    onPrimary = BackgroundDark,
    primaryContainer = EmberPrimaryContainer,
    onPrimaryContainer = EmberOnPrimaryContainer,
    secondary = GoldSecondary,
    background = BackgroundDark,
    surface = SurfaceDark,
    onBackground = TextPrimary,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = TextSecondary,
    error = ErrorRed,
    errorContainer = ErrorRedLight,
    surfaceContainer = SurfaceContainerDark,
)

@Composable
fun PrivenoTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = PrivenoColorScheme,
        typography = getChatTypography(),
        content = content
    )
}
