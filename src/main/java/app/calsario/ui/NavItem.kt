package app.calsario.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so no other file can construct or reference it.
 */
private data class NavItem(val id: String, val label: String, val icon: ImageVector)
